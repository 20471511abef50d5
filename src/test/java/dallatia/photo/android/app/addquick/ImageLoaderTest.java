/*
 * Tests the gallery's image loading under Robolectric. In ImageGridActivity, a bucket shows
 * thumbnails decoded from each picture; resuming binds them from the cache, and clear cache forces
 * a new decode and recycles the old bitmaps. ImageDetailActivity's pager loads each page, toggles
 * low profile on a tap, and stores the current page's source before starting crop or the editor. A
 * direct ImageFetcher case checks paused work, cancellation by a newer load on the same view, and
 * exit-early dropping. shown() and thumbnails() unwrap the drawables the views end up showing.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dallatia.photo.android.app.addquick.gallery.ImageRegistry;
import dallatia.photo.android.app.addquick.imageloader.ImageFetcher;
import dallatia.photo.android.app.addquick.imageloader.RecyclingDrawable;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	/** The loaded drawable a view shows, or null. */
	static RecyclingDrawable shown(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// While fading in, the view holds a TransitionDrawable whose second layer is the loaded
		// image; a bare placeholder yields null.
		if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
		return d instanceof RecyclingDrawable ? (RecyclingDrawable) d : null;
	}

	/** The thumbnails of the grid's last two cells, once both have loaded. */
	static List<RecyclingDrawable> thumbnails(GridView grid) throws InterruptedException {
		// The child count is read once, so the wait watches the same last two cells.
		int n = grid.getChildCount();
		TestMedia.waitFor(() -> shown(grid.getChildAt(n - 1)) != null && shown(grid.getChildAt(n - 2)) != null);
		return Arrays.asList(shown(grid.getChildAt(n - 2)), shown(grid.getChildAt(n - 1)));
	}

	@Test
	public void bucketShowsDecodedThumbnailsAndClearCacheDecodesAgain() throws Exception {
		TestMedia.register();
		File wide = TestMedia.picture("Trips", "wide.jpg", TestMedia.pattern(400, 300), AlbumTest.T0);
		// tall is 1000 later, so the newest-first grid shows it in the second-to-last cell.
		File tall = TestMedia.picture("Trips", "tall.jpg", TestMedia.pattern(300, 400), AlbumTest.T0 + 1000);
		ActivityController<ImageGridActivity> c = Robolectric.buildActivity(ImageGridActivity.class).setup();
		// Lets the activity's posted loading run before the bucket is opened.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = AlbumTest.openBucket(c.get(), 0);
		List<RecyclingDrawable> thumbs = thumbnails(grid);

		// Newest first, each sampled down from its picture's own pixels.
		File[] files = {tall, wide};
		for (int i = 0; i < 2; i++) {
			Bitmap thumb = thumbs.get(i).getBitmap();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Both pictures are 300 on their short side, so 300 divided by the thumbnail's short
			// side gives the sample factor; 150 would give 2. Decoding the file with that factor
			// must reproduce the thumbnail bit for bit.
			options.inSampleSize = 300 / Math.min(thumb.getWidth(), thumb.getHeight());
			assertTrue(options.inSampleSize > 1);
			assertTrue(thumb.sameAs(BitmapFactory.decodeFile(files[i].getPath(), options)));
		}

		// Back on screen, the cells bind from the cache.
		c.pause().resume();
		// The same drawable instances return, so the rebind came from the memory cache and not
		// from a new decode.
		assertEquals(thumbs, thumbnails(grid));

		// After "clear cache" they decode again, and the old bitmaps are recycled.
		shadowOf(c.get()).clickMenuItem(R.id.clear_cache);
		c.pause().resume();
		List<RecyclingDrawable> again = thumbnails(grid);
		for (int i = 0; i < 2; i++) {
			assertNotSame(thumbs.get(i), again.get(i));
			// Clearing the cache recycles the bitmaps it held, even ones still referenced here.
			assertTrue(thumbs.get(i).getBitmap().isRecycled());
		}
	}

	@Test
	public void pagerPageLoadsTogglesLowProfileAndOpensCropAndEditor() throws Exception {
		TestMedia.register();
		TestMedia.picture("Trips", "a.jpg", TestMedia.pattern(400, 300), AlbumTest.T0);
		TestMedia.picture("Trips", "b.jpg", TestMedia.pattern(300, 400), AlbumTest.T0 + 1000);
		ImageGridActivity album = AlbumTest.album();
		GridView grid = AlbumTest.openBucket(album, 0);
		int last = grid.getAdapter().getCount() - 1;
		// The last position in the grid is the second picture, and the pager opens on it.
		grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), last, 1);
		ImageDetailActivity a = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		// Each page shows its picture, and its progress bar goes.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			TestMedia.waitFor(() -> shown(page.findViewById(R.id.imageView)) != null);
			assertEquals(View.GONE, page.findViewById(R.id.progressbar).getVisibility());
		}
		View image = pager.getChildAt(0).findViewById(R.id.imageView);
		image.performClick();
		// Each tap on the image flips the pager between low profile and visible.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility());
		image.performClick();
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, pager.getSystemUiVisibility());

		// Crop and enter store the current page's URI.
		String key = a.getString(R.string.set_img_uri);
		a.findViewById(R.id.detail_image_crop).performClick();
		assertEquals(ImageRegistry.images.get(1).getSource(), PreferenceManager.getDefaultSharedPreferences(a).getString(key, null));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
		// Crop passes 1 as from_activity to ACrop.
		assertEquals(1, crop.getIntExtra("from_activity", -1));
		pager.setCurrentItem(0);
		a.findViewById(R.id.detail_image_enter).performClick();
		assertEquals(ImageRegistry.images.get(0).getSource(), PreferenceManager.getDefaultSharedPreferences(a).getString(key, null));
		assertEquals(AEdit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Enter finishes both the detail screen and the album behind it.
		assertTrue(a.isFinishing() && album.isFinishing());
	}

	@Test
	public void newerLoadCancelsOlderPausedWorkWaitsExitEarlyDrops() throws Exception {
		TestMedia.register();
		TestMedia.picture("Trips", "wide.jpg", TestMedia.pattern(80, 40), AlbumTest.T0);
		TestMedia.picture("Trips", "tall.jpg", TestMedia.pattern(40, 80), AlbumTest.T0 + 1000);
		Context c = RuntimeEnvironment.getApplication();
		ImageRegistry.loadAllImages(c);
		// The 20 given here matches the 20-pixel width checked below for the 40x80 picture.
		ImageFetcher fetcher = new ImageFetcher(c, 20);
		ImageView view = new ImageView(c);
		List<String> ends = new ArrayList<>();

		// Paused before loading, so both tasks queue and wait.
		fetcher.setPauseWork(true);
		fetcher.loadImage(ImageRegistry.images.get(1).getSource(), view, ok -> ends.add("wide " + ok));
		// A second load into the same view replaces the first, whose callback must never run.
		fetcher.loadImage(ImageRegistry.images.get(0).getSource(), view, ok -> ends.add("tall " + ok));
		// The sleep and the idle show that nothing completes or binds while work is paused.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ends.isEmpty());
		assertNull(shown(view));
		fetcher.setPauseWork(false);
		TestMedia.waitFor(() -> !ends.isEmpty());
		// The extra wait lets any late callback from the replaced load arrive, so the equality
		// below proves it never does.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("tall true"), ends);
		assertEquals(20, shown(view).getBitmap().getWidth());

		// Exit early: the task drops its work and the view stays empty.
		ImageView other = new ImageView(c);
		// With exit early set, the task ends with a false result and never sets a drawable.
		fetcher.setExitTasksEarly(true);
		fetcher.loadImage(ImageRegistry.images.get(1).getSource(), other, ok -> ends.add("exit " + ok));
		TestMedia.waitFor(() -> ends.size() == 2);
		assertEquals("exit false", ends.get(1));
		assertNull(other.getDrawable());
	}

}
