/*
 * Focus blur for GraffitiView. Pixels go through the Java methods of android.graphics.Bitmap,
 * so only jni.h is needed.
 */
#include <jni.h>
#include <stdlib.h>

static int clampIndex(int i, int n)
{
	return i < 0 ? 0 : (i >= n ? n - 1 : i);
}

static void pixels(JNIEnv *env, jobject bmp, const char *name, jintArray a, int w, int h)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bmp, m, a, 0, w, 0, 0, w, h);
}

static int intCall(JNIEnv *env, jobject bmp, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, "()I");
	return (*env)->CallIntMethod(env, bmp, m);
}

/*
 * One box pass over count lines of n pixels: step is the distance between pixels of a line,
 * next the distance between lines. Edge pixels repeat beyond the border; the result is opaque.
 */
static void boxPass(const jint *in, jint *out, int n, int step, int count, int next, int r)
{
	int d = 2 * r + 1;
	for (int l = 0; l < count; l++) {
		const jint *p = in + (long) l * next;
		jint *q = out + (long) l * next;
		long s[3] = {0, 0, 0};
		for (int i = -r; i <= r; i++) {
			jint c = p[(long) clampIndex(i, n) * step];
			s[0] += (c >> 16) & 0xff;
			s[1] += (c >> 8) & 0xff;
			s[2] += c & 0xff;
		}
		for (int i = 0; i < n; i++) {
			q[(long) i * step] = (jint) (0xff000000u | (s[0] / d) << 16 | (s[1] / d) << 8 | s[2] / d);
			jint a = p[(long) clampIndex(i + r + 1, n) * step];
			jint b = p[(long) clampIndex(i - r, n) * step];
			s[0] += ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
			s[1] += ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
			s[2] += (a & 0xff) - (b & 0xff);
		}
	}
}

/* Fills dest (the size of src) with src box-blurred by radius, rows then columns. */
static void blur(JNIEnv *env, jobject src, jobject dest, int radius)
{
	int w = intCall(env, src, "getWidth"), h = intCall(env, src, "getHeight");
	long n = (long) w * h;
	jintArray a = (*env)->NewIntArray(env, (jsize) n);
	jint *buf = malloc(n * sizeof(jint)), *tmp = malloc(n * sizeof(jint));
	if (a != NULL && buf != NULL && tmp != NULL) {
		pixels(env, src, "getPixels", a, w, h);
		if (!(*env)->ExceptionCheck(env)) {
			int r = radius < 0 ? 0 : radius;
			(*env)->GetIntArrayRegion(env, a, 0, (jsize) n, buf);
			boxPass(buf, tmp, w, 1, h, w, r);
			boxPass(tmp, buf, h, w, w, 1, r);
			(*env)->SetIntArrayRegion(env, a, 0, (jsize) n, buf);
			pixels(env, dest, "setPixels", a, w, h);
		}
	}
	free(buf);
	free(tmp);
	if (a != NULL) {
		(*env)->DeleteLocalRef(env, a);
	}
}

/* h is unused; the callers pass 0. */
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
