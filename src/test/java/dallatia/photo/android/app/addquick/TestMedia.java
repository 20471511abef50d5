/*
 * Stages media for the tests. register installs the host.MediaProvider class under the authority
 * "media". picture writes JPEGs with chosen modification times where that provider finds them on
 * each query, and pattern draws their bitmaps. launcher resolves the start activity as the
 * manifest declares it, and waitFor polls the main looper for work finishing on other threads.
 */
package dallatia.photo.android.app.addquick;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Pictures on external storage, indexed by the media provider stand-in, for the tests and the start.
 */
public final class TestMedia {

	private TestMedia() {}

	/** Registers the stand-in for the host's media provider. */
	public static void register() {
		Robolectric.setupContentProvider(host.MediaProvider.class, "media");
	}

	/** The activity that the manifest's MAIN/LAUNCHER intent resolves to, as the host starts it. */
	public static Class<?> launcher() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// If nothing answers MAIN/LAUNCHER, info is null and this line throws a
		// NullPointerException.
		return Class.forName(info.activityInfo.name);
	}

	/** Runs the main looper until done holds, while background work goes on, for up to 10 s. */
	public static void waitFor(BooleanSupplier done) {
		// 1000 rounds with a 10 ms park each give the 10 s limit.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {return;}
			LockSupport.parkNanos(10000000L);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Writes bmp as a JPEG to external storage/folder/name with the given modification time. */
	public static File picture(String folder, String name, Bitmap bmp, long modifiedMillis) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The provider turns this time into date_added (seconds) and date_taken (milliseconds), so
		// it sets the pictures' order.
		file.setLastModified(modifiedMillis);
		return file;
	}

	/** A picture of four coloured quarters crossed by black and white stripes. */
	public static Bitmap pattern(int w, int h) {
		int[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The left or right half adds 0 or 1 and the top or bottom half adds 0 or 2; in a
				// 30 x 40 picture, x = 20, y = 25 gives 1 + 2 = 3, yellow.
				int c = quarters[(x < w / 2 ? 0 : 1) + (y < h / 2 ? 0 : 2)];
				// Columns whose x / 4 is a multiple of 4 (x 0-3, 16-19, ...) form stripes that
				// switch between black and white every 4 rows.
				pixels[y * w + x] = (x / 4) % 4 == 0 ? ((y / 4) % 2 == 0 ? Color.BLACK : Color.WHITE) : c;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		return bmp;
	}

}
