package dallatia.photo.android.app.addquick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import dallatia.photo.android.app.addquick.imageloader.RecyclingDrawable;

/**
 * An ImageView that tells each {@link RecyclingDrawable} it shows, also inside a {@link LayerDrawable}, whether it is
 * displayed or not.
 * 
 * When a view is detached from the window, {@link #setImageDrawable(android.graphics.drawable.Drawable)} is called with null in
 * the {@link #onDetachedFromWindow()} method, so the previous drawable is marked as no longer displayed.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {super(context);}

	public RecyclingImageView(Context context, AttributeSet attrs) {super(context, attrs);}

	/**
	 * Nested LayerDrawables are searched recursively, while null and other drawable types are
	 * ignored.
	 */
	private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {

		if (drawable instanceof RecyclingDrawable) {

			// Let the Drawable know whether it is displayed
			((RecyclingDrawable) drawable).setIsDisplayed(isDisplayed);

		} else if (drawable instanceof LayerDrawable) {

			// Search for any recycling Drawables in a layer
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			int n = layerDrawable.getNumberOfLayers();
			for (int i = 0; i < n; i++) {notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);}

		}

	}

	@Override
	protected void onDetachedFromWindow() {

		// Clear the image so that the previous drawable is marked as not displayed
		setImageDrawable(null);
		super.onDetachedFromWindow();

	}

	@Override
	public void setImageDrawable(Drawable drawable) {

		// Read before super replaces it, otherwise the old drawable could not be marked as no
		// longer displayed.
		Drawable previousDrawable = getDrawable();
		super.setImageDrawable(drawable);

		// The new Drawable is displayed now
		notifyDrawable(drawable, true);
		// The previous Drawable is no longer displayed
		notifyDrawable(previousDrawable, false);

	}

}
