/*
 * Supplies ImageRecycler's decode step: the data's string form is parsed as a URI and read twice.
 * The first read gets only the bounds, and the second decodes with the power-of-two sample that
 * keeps both sides at or above imageSize.
 */
package dallatia.photo.android.app.addquick.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes content URIs through the ContentResolver, sampled down to the image size.
 */
public class ImageFetcher extends ImageRecycler {

	/**
	 * It is volatile because background tasks read it while setImageSize may change it from
	 * another thread.
	 */
	private volatile int imageSize;

	public ImageFetcher(Context context, int imageSize) {

		super(context);
		this.imageSize = imageSize;

	}

	public void setImageSize(int size) {imageSize = size;}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) {

		// A stream that can't be opened or read gives null, and the stream is closed either way.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {return BitmapFactory.decodeStream(in, null, options);} catch (IOException e) {return null;}

	}

	@Override
	protected Bitmap processBitmap(Object data) {

		final Uri uri = Uri.parse(String.valueOf(data));
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(uri, options);
		// Halves while both sides stay at least the size, for example 1000x800 at 200 gives 4.
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= imageSize && options.outHeight / (options.inSampleSize * 2) >= imageSize) {options.inSampleSize *= 2;}
		options.inJustDecodeBounds = false;
		return decode(uri, options);

	}

}
