/*
 * Holds a loaded bitmap and frees it in checkState, which runs after every change to the display
 * count or the cached flag.
 */
package dallatia.photo.android.app.addquick.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable the loader hands to views. It counts the views showing it and whether the cache
 * holds it, and recycles its bitmap once it was shown and neither holds it any more.
 */
public class RecyclingDrawable extends BitmapDrawable {

	private int displayCount = 0;
	private boolean displayed = false;
	private boolean cached = false;

	public RecyclingDrawable(Resources res, Bitmap bitmap) {super(res, bitmap);}

	public synchronized void setIsDisplayed(boolean isDisplayed) {

		if (isDisplayed) {

			displayCount++;
			displayed = true;

		} else {displayCount--;}
		checkState();

	}

	synchronized void setIsCached(boolean isCached) {

		cached = isCached;
		checkState();

	}

	private void checkState() {

		final Bitmap bitmap = getBitmap();
		// A drawable never shown keeps its bitmap. One shown in a single view and cached survives
		// eviction, and the view's release then recycles it.
		if (!cached && displayed && displayCount <= 0 && bitmap != null && !bitmap.isRecycled()) {bitmap.recycle();}

	}

}
