/*
 * Focus blur for GraffitiView. Pixels go through the Java methods of android.graphics.Bitmap,
 * so only jni.h is needed. The raw buffer copies also reach the immutable layers that
 * GraffitiView's masks create, and every byte channel is blurred alike, whatever their order.
 */
#include <jni.h>
#include <stdlib.h>

static int clampIndex(int i, int n)
{
	return i < 0 ? 0 : (i >= n ? n - 1 : i);
}

static int intCall(JNIEnv *env, jobject bmp, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, "()I");
	return (*env)->CallIntMethod(env, bmp, m);
}

// Calls copyPixelsToBuffer or copyPixelsFromBuffer with a buffer over size bytes at buf
static void copyPixels(JNIEnv *env, jobject bmp, const char *name, unsigned char *buf, jint size)
{
	jobject b = (*env)->NewDirectByteBuffer(env, buf, size);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, "(Ljava/nio/Buffer;)V");
	(*env)->CallVoidMethod(env, bmp, m, b);
	(*env)->DeleteLocalRef(env, b);
}

/*
 * One box pass over count lines of n pixels of 4 bytes: step is the byte distance between pixels
 * of a line, next the one between lines. Edge pixels repeat beyond the border.
 */
static void boxPass(const unsigned char *in, unsigned char *out, int n, long step, int count, long next, int r)
{
	int d = 2 * r + 1;
	for (int l = 0; l < count; l++) {
		const unsigned char *p = in + l * next;
		unsigned char *q = out + l * next;
		for (int c = 0; c < 4; c++) {
			long s = 0;
			for (int i = -r; i <= r; i++) {
				s += p[clampIndex(i, n) * step + c];
			}
			for (int i = 0; i < n; i++) {
				q[i * step + c] = (unsigned char) (s / d);
				s += p[clampIndex(i + r + 1, n) * step + c] - p[clampIndex(i - r, n) * step + c];
			}
		}
	}
}

// Fills dest (the size and config of src) with src box-blurred by radius, rows then columns
static void blur(JNIEnv *env, jobject src, jobject dest, int radius)
{
	int w = intCall(env, src, "getWidth"), h = intCall(env, src, "getHeight");
	jint size = intCall(env, src, "getByteCount");
	unsigned char *buf = malloc(size), *tmp = malloc(size);
	if (buf != NULL && tmp != NULL && h > 0) {
		long row = size / h;
		int r = radius < 0 ? 0 : radius;
		copyPixels(env, src, "copyPixelsToBuffer", buf, size);
		if (!(*env)->ExceptionCheck(env)) {
			boxPass(buf, tmp, w, 4, h, row, r);
			boxPass(tmp, buf, h, row, w, 4, r);
			copyPixels(env, dest, "copyPixelsFromBuffer", buf, size);
		}
	}
	free(buf);
	free(tmp);
}

// h is unused; the callers pass 0
JNIEXPORT void JNICALL Java_dallatia_photo_android_app_addquick_GraffitiView_nativeBlur(
		JNIEnv *env, jobject self, jobject src, jobject dest, jint radius, jint h)
{
	blur(env, src, dest, radius);
}

/*
 * Renews dest from src, dropping the old focus hole and the strokes; the caller then cuts the
 * sharp circle at (x, y).
 */
JNIEXPORT void JNICALL Java_dallatia_photo_android_app_addquick_GraffitiView_nativeSetCenter(
		JNIEnv *env, jobject self, jobject src, jobject dest, jint radius, jint x, jint y)
{
	blur(env, src, dest, radius);
}
