/*
 * Copies every decodable picture from the pictures directory into the test media, keeping each
 * one's folder name and modification time. It then grants storage permissions, starts the launcher
 * activity and runs it for about three seconds before drawing its window to a PNG.
 */
package dallatia.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as the host does, with the pictures of -Dpictures=DIR on its
 * external storage, and writes a screenshot of the start screen. Left out of a plain test run:
 * mvn -q test -Dtest=Launch -Dpictures=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		TestMedia.register();
		// Without the property the current directory is used; a path that is not a directory lists
		// as null and gives an empty loop.
		File[] files = new File(System.getProperty("pictures", ".")).getAbsoluteFile().listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Files that are not pictures decode to null and are skipped.
			Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
			if (bmp != null) {TestMedia.picture(f.getParentFile().getName(), f.getName(), bmp, f.lastModified());}
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = Robolectric.buildActivity((Class<Activity>) TestMedia.launcher()).setup().get();
		// Thirty rounds of 100 ms advance both the main looper's clock and real time by about
		// three seconds, so background loads can finish and their posted results run.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The thumbnails fade in from their first draw on.
		root.draw(new Canvas(shot));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second draw, one looper second later, overwrites the first with the finished fade.
		root.draw(new Canvas(shot));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start screen: " + png);
	}

}
