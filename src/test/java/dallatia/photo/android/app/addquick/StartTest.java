/*
 * Builds the app's launcher activity under Robolectric over two JPEGs in external storage, indexed
 * by the host.MediaProvider class, and checks what the start screen set up. The pictures differ in
 * date and shape (older 40 x 30, newer 30 x 40), so the order and width checks can tell them
 * apart. The thumbnail tap and the album button are checked only through the intents they start.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dallatia.photo.android.app.addquick.gallery.ImageRegistry;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsAllPicturesNewestFirstAndOpensAlbumAndPager() throws Exception {
		TestMedia.register();
		TestMedia.picture("DCIM", "old.jpg", TestMedia.pattern(40, 30), 1000000000000L);
		TestMedia.picture("Trips", "new.jpg", TestMedia.pattern(30, 40), 1600000000000L);
		// Granted before the activity is built, so its setup already runs with storage access.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Activity top = Robolectric.buildActivity((Class<Activity>) TestMedia.launcher()).setup().get();
		// Runs the tasks the setup posted to the main looper before any assertion reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ATop.class, top.getClass());
		assertSame(top, ATop.topActivity);

		// The three sizes the editor and the crop screen read.
		DisplayMetrics metrics = top.getResources().getDisplayMetrics();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(top);
		assertEquals(metrics.widthPixels, prefs.getInt(top.getString(R.string.set_disp_width), 0));
		assertEquals(metrics.widthPixels, prefs.getInt(top.getString(R.string.set_view_width), 0));
		int viewHeight = prefs.getInt(top.getString(R.string.set_view_height), 0);
		// The view height must be positive and smaller than the screen height.
		assertTrue(viewHeight > 0 && viewHeight < metrics.heightPixels);

		// The grid: a header row, then every picture, newest first.
		GridView grid = (GridView) top.findViewById(R.id.gridView);
		// With two pictures, every adapter position below count - 2 is a header cell, so headers
		// is also the position of the first picture; a count of 5 gives 3.
		int headers = grid.getAdapter().getCount() - 2;
		assertTrue(headers > 0);
		// ImageRegistry.images starts with new.jpg, whose time 1600000000000 ms is later than
		// old.jpg's, so the newest picture comes right after the headers.
		assertEquals(ImageRegistry.images.get(0).getSource(), grid.getAdapter().getItem(headers));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(top.getContentResolver().openInputStream(Uri.parse(ImageRegistry.images.get(0).getSource())), null, bounds);
		// new.jpg was drawn by pattern(30, 40), so a width of 30 rather than 40 tells it apart
		// from old.jpg.
		assertEquals(30, bounds.outWidth);

		// A tap on a thumbnail opens the pager from the start screen.
		grid.performItemClick(grid.getChildAt(headers), headers, grid.getAdapter().getItemId(headers));
		Intent pager = shadowOf(top).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), pager.getComponent().getClassName());
		// The pager receives 0, the picture's index in ImageRegistry.images, not its grid position
		// headers.
		assertEquals(0, pager.getIntExtra("from_activity", -1));
		assertEquals(0, pager.getIntExtra("extra_image", -1));

		// The album button opens the album.
		top.findViewById(R.id.top_album).performClick();
		assertEquals(ImageGridActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
	}

}
