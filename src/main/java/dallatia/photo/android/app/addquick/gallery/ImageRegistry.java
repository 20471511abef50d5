/*
 * Reads image rows from the media store's external images table, sorted by DATE_ADDED descending,
 * into two static lists that every caller shares. loadAllImages and loadBucketImages both refill
 * images, the second one restricted by BUCKET_ID, so the list holds whichever load ran last.
 * loadBuckets refills buckets from the same unfiltered query. Images carry only their row id and
 * turn it into a content URI string on demand.
 */
package dallatia.photo.android.app.addquick.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The images and buckets (folders) of the media store, newest first. Each load fills its list
 * anew, and a null cursor leaves it empty.
 */
public class ImageRegistry {

	public static final List<Image> images = new ArrayList<Image>();
	public static final List<Bucket> buckets = new ArrayList<Bucket>();

	/**
	 * The column order matters: the loaders read the id at 0, the bucket id at 1 and the bucket
	 * name at 2.
	 */
	private static final String[] PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

	public static class Image {

		private final long id;

		Image(long id) {this.id = id;}

		public long getId() {return id;}

		/**
		 * The content URI as a string, which the image loader decodes.
		 */
		public String getSource() {return source(id);}

	}

	public static class Bucket {

		private final int id;
		private final String name;
		private final String coverImage;

		Bucket(int id, String name, String coverImage) {

			this.id = id;
			this.name = name;
			this.coverImage = coverImage;

		}

		public int getId() {return id;}

		public String getName() {return name;}

		public String getCoverImage() {return coverImage;}

	}

	private static String source(long id) {return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString();}

	private static Cursor query(Context context, String selection, String[] args) {return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC");}

	private static void loadImages(Context context, String selection, String[] args) {

		images.clear();
		final Cursor cursor = query(context, selection, args);
		if (cursor == null) {return;}
		while (cursor.moveToNext()) {images.add(new Image(cursor.getLong(0)));}
		cursor.close();

	}

	public static void loadAllImages(Context context) {loadImages(context, null, null);}

	/**
	 * The id goes in as a bound argument, not joined into the selection text.
	 */
	public static void loadBucketImages(Context context, int bucketId) {loadImages(context, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] {String.valueOf(bucketId)});}

	public static void loadBuckets(Context context) {

		buckets.clear();
		final Cursor cursor = query(context, null, null);
		if (cursor == null) {return;}
		// The rows come newest first, so the first row of a bucket is its cover.
		final Set<Integer> seen = new HashSet<Integer>();
		while (cursor.moveToNext()) {

			final int id = cursor.getInt(1);
			// For example, the rows Trips b, Cats c, Trips a give Trips with cover b, then Cats
			// with cover c; each bucket takes the place of its newest picture.
			if (seen.add(id)) {buckets.add(new Bucket(id, cursor.getString(2), source(cursor.getLong(0))));}

		}
		cursor.close();

	}

}
