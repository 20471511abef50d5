/*
 * Exercises the album screen and ImageRegistry under Robolectric, against pictures placed by
 * TestMedia. Helpers build the activity and idle the main looper so posted work finishes, tap a
 * bucket by index, and list what a grid shows. items and files turn grids and registry entries
 * into names or files that assertions can compare. The tests cover navigation between the bucket
 * list, a bucket grid, the pager and the start screen, restoring an open bucket from saved state
 * alone, and the registry's order and empty cases.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	static final long T0 = 1500000000000L;

	static ImageGridActivity album() {
		ImageGridActivity a = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		// Without idling, work the activity posts to the main looper would not yet have run when
		// the assertions read the grid.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps the bucket at index; returns the grid of its pictures. */
	static GridView openBucket(Activity a, int index) {
		GridView buckets = (GridView) a.findViewById(R.id.album_gridView_bucket);
		// Position index + 1 skips the blank header at position 0, which the first test shows
		// opens nothing.
		buckets.performItemClick(buckets.getChildAt(index + 1), index + 1, index);
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) a.findViewById(R.id.gridView);
	}

	/** Two pictures in Trips, the newest of all among them, and one in Cats. */
	static void tripsAndCats() throws Exception {
		TestMedia.register();
		// The times make b the newest overall and put c in between, so the buckets list Trips
		// first and Cats second.
		TestMedia.picture("Trips", "a.jpg", TestMedia.pattern(40, 30), T0);
		TestMedia.picture("Trips", "b.jpg", TestMedia.pattern(40, 30), T0 + 2000);
		TestMedia.picture("Cats", "c.jpg", TestMedia.pattern(40, 30), T0 + 1000);
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.album_top_title)).getText().toString();
	}

	/** The bucket names shown, or the pictures' sources of an image grid, headers left out. */
	static List<Object> items(Activity a, int gridId) {
		GridView grid = (GridView) a.findViewById(gridId);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.item_text);
			// Children are only the visible rows, so each child's adapter position is offset by
			// the first visible one; header rows give a null item and are skipped.
			Object item = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
			// A bucket row has item_text and gives its name; an image row has none and gives the
			// adapter item itself.
			if (item != null) items.add(name != null ? name.getText().toString() : item);
		}
		return items;
	}

	@Test
	public void albumShowsBucketsOpensOneReopensItAndGoesBack() throws Exception {
		tripsAndCats();
		ImageGridActivity a = album();
		assertEquals(Arrays.asList("Trips", "Cats"), items(a, R.id.album_gridView_bucket));
		// The first bucket starts below the translucent title bar.
		View bar = (View) a.findViewById(R.id.album_top_title).getParent();
		int[] barAt = new int[2], firstAt = new int[2];
		bar.getLocationInWindow(barAt);
		((GridView) a.findViewById(R.id.album_gridView_bucket)).getChildAt(1).getLocationInWindow(firstAt);
		// Child 1 is the first bucket below header child 0, and its top must be at or below the
		// bar's bottom edge.
		assertTrue(firstAt[1] >= barAt[1] + bar.getHeight());
		// The blank headers above each grid open nothing.
		GridView list = (GridView) a.findViewById(R.id.album_gridView_bucket);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.findViewById(R.id.gridView));

		GridView cats = openBucket(a, 1);
		assertEquals("Cats", title(a));
		assertEquals(1, items(a, R.id.gridView).size());
		// Position 0 of the image grid is its header, so tapping it starts no activity.
		cats.performItemClick(cats.getChildAt(0), 0, cats.getAdapter().getItemId(0));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A picture opened in the pager from this bucket: the next album starts on it.
		int first = cats.getAdapter().getCount() - 1;
		// The last adapter position is the only picture in Cats.
		cats.performItemClick(cats.getChildAt(first), first, 0);
		// The pager is built from the intent that the tap started, and only then is a fresh album
		// opened.
		Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		a = album();
		assertEquals("Cats", title(a));
		assertEquals(1, items(a, R.id.gridView).size());

		// The top button, then back from a bucket, return to the list; back from the list to the start.
		a.findViewById(R.id.album_top_totop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.select_bucket), title(a));
		assertNull(a.findViewById(R.id.gridView));
		openBucket(a, 0);
		assertEquals("Trips", title(a));
		assertEquals(2, items(a, R.id.gridView).size());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back leaves the bucket for the list without starting anything; the second
		// starts ATop and finishes the album.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, items(a, R.id.album_gridView_bucket).size());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void albumRestoredInANewProcessShowsTheOpenBucket() throws Exception {
		tripsAndCats();
		ActivityController<ImageGridActivity> killed = Robolectric.buildActivity(ImageGridActivity.class).setup();
		openBucket(killed.get(), 1);
		Bundle state = new Bundle();
		// The bundle saved here is the only state handed to the new activity.
		killed.pause().saveInstanceState(state).stop();
		// The new process starts with the statics at their defaults.
		ImageGridFragment.bucketId = 0;
		ImageGridFragment.bucketName = null;
		ImageGridActivity a = Robolectric.buildActivity(ImageGridActivity.class).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		// One picture means Cats came back from the bundle, since the statics were reset.
		assertEquals(1, items(a, R.id.gridView).size());
	}

	static List<File> files(Context c) {
		List<File> files = new ArrayList<>();
		for (ImageRegistry.Image image : ImageRegistry.images) {
			// DATA gives each entry's file path, so the order can be compared with the files
			// TestMedia returned.
			Cursor cursor = c.getContentResolver().query(Uri.parse(image.getSource()), new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			cursor.moveToFirst();
			files.add(new File(cursor.getString(0)));
			cursor.close();
		}
		return files;
	}

	@Test
	public void registryListsNewestFirstSelectsABucketAndEmptiesWithoutMedia() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// No provider answers: a null cursor, empty lists.
		ImageRegistry.loadBuckets(c);
		ImageRegistry.loadAllImages(c);
		assertTrue(ImageRegistry.buckets.isEmpty() && ImageRegistry.images.isEmpty());

		TestMedia.register();
		File old = TestMedia.picture("Trips", "old.jpg", TestMedia.pattern(40, 30), T0);
		File cat = TestMedia.picture("Cats", "cat.jpg", TestMedia.pattern(40, 30), T0 + 1000);
		File recent = TestMedia.picture("Trips", "new.jpg", TestMedia.pattern(40, 30), T0 + 2000);
		ImageRegistry.loadAllImages(c);
		assertEquals(Arrays.asList(recent, cat, old), files(c));
		ImageRegistry.loadBuckets(c);
		assertEquals(2, ImageRegistry.buckets.size());
		ImageRegistry.Bucket trips = ImageRegistry.buckets.get(0);
		assertEquals("Trips", trips.getName());
		assertEquals("Cats", ImageRegistry.buckets.get(1).getName());
		// The cover of Trips is the newest picture overall, new.jpg.
		assertEquals(ImageRegistry.images.get(0).getSource(), trips.getCoverImage());
		// Filtering by the Trips id leaves its two pictures, still newest first.
		ImageRegistry.loadBucketImages(c, trips.getId());
		assertEquals(Arrays.asList(recent, old), files(c));

		// No media at all: each load empties its list.
		assertTrue(old.delete() && cat.delete() && recent.delete());
		ImageRegistry.loadBuckets(c);
		ImageRegistry.loadBucketImages(c, trips.getId());
		assertTrue(ImageRegistry.buckets.isEmpty() && ImageRegistry.images.isEmpty());
		// An album screen built now shows no bucket rows either.
		assertEquals(0, items(album(), R.id.album_gridView_bucket).size());
	}

}
