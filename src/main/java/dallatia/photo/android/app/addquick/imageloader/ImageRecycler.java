/*
 * Runs the shared loading path for subclasses. loadImage first tries the memory cache; otherwise
 * it starts a LoadTask that waits out any pause, calls processBitmap on a pool thread, caches the
 * result and shows it on the main thread. A static map from view to task, shared by every
 * instance, lets a newer load or cancelWork replace an older task, and onPostExecute checks it so
 * a stale task never touches a view. addImageCache must run before loads for them to use a cache.
 */
package dallatia.photo.android.app.addquick.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews on background tasks, through a memory cache. A view has at most
 * one task, and a newer load into it cancels the older one.
 */
public abstract class ImageRecycler {

	public interface LoadCallback {
		public void onImageLoaded(boolean success);
	}

	private static final int FADE_IN_TIME = 200;
	/**
	 * The task of each view, used on the main thread only.
	 */
	private static final Map<ImageView, LoadTask> tasks = new WeakHashMap<ImageView, LoadTask>();
	protected final Context context;
	private ImageCache imageCache;
	private int loadingImage = 0;
	private boolean fadeIn = true;
	private volatile boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();

	protected ImageRecycler(Context context) {this.context = context.getApplicationContext();}

	/**
	 * Decodes the data on a background thread, or returns null when it can't.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public void loadImage(Object data, ImageView imageView) {loadImage(data, imageView, null);}

	public void loadImage(Object data, ImageView imageView, LoadCallback callback) {

		if (data == null) {return;}
		// The data's string form is the cache key, the same one doInBackground stores under.
		final RecyclingDrawable cached = imageCache == null ? null : imageCache.get(String.valueOf(data));
		if (cached != null) {

			cancelWork(imageView);
			imageView.setImageDrawable(cached);
			if (callback != null) {callback.onImageLoaded(true);}
			return;

		}
		// The same data already loading into this view goes on.
		LoadTask task = tasks.get(imageView);
		// The running task keeps its own callback; the one passed this time is dropped.
		if (task != null && task.data.equals(data)) {return;}
		cancelWork(imageView);
		task = new LoadTask(data, imageView, callback);
		tasks.put(imageView, task);
		// Resource id 0 means no placeholder, so the view is cleared while the image loads.
		imageView.setImageDrawable(loadingImage == 0 ? null : ContextCompat.getDrawable(context, loadingImage));
		// The pool executor lets several views decode at once instead of one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Cancels the task loading into the view, if any.
	 */
	public static void cancelWork(ImageView imageView) {

		final LoadTask task = tasks.remove(imageView);
		// Cancelling with interrupt wakes a task that is waiting on the pause, and removing it
		// from the map stops its result from being shown.
		if (task != null) {task.cancel(true);}

	}

	public void setLoadingImage(int resId) {loadingImage = resId;}

	public void setImageFadeIn(boolean fadeIn) {this.fadeIn = fadeIn;}

	public void addImageCache(FragmentManager fm, ImageCache.CacheParams params) {imageCache = ImageCache.getInstance(fm, params);}

	/**
	 * Holds the tasks before they decode until called with false.
	 */
	public void setPauseWork(boolean pause) {

		synchronized (pauseLock) {

			pauseWork = pause;
			if (!pause) {pauseLock.notifyAll();}

		}

	}

	/**
	 * While set, tasks drop their work and show nothing. It also ends any pause.
	 */
	public void setExitTasksEarly(boolean exit) {

		exitTasksEarly = exit;
		setPauseWork(false);

	}

	public void clearCache() {if (imageCache != null) {imageCache.clear();}}

	// The cache is in memory only and lives on in its retained fragment, so there is nothing to
	// write out or close.
	public void flushCache() {}

	public void closeCache() {}

	/**
	 * Lets go of the cache, so this loader keeps none of its drawables.
	 */
	public void releaseResources() {imageCache = null;}

	private class LoadTask extends AsyncTask<Void, Void, RecyclingDrawable> {

		private final Object data;
		private final WeakReference<ImageView> viewReference;
		private final LoadCallback callback;

		LoadTask(Object data, ImageView imageView, LoadCallback callback) {

			this.data = data;
			viewReference = new WeakReference<ImageView>(imageView);
			this.callback = callback;

		}

		@Override
		protected RecyclingDrawable doInBackground(Void... params) {

			// The loop checks the flag again after each wake, so a spurious wake-up doesn't start
			// work; an interrupt from cancelWork ends the task with null.
			try {synchronized (pauseLock) {while (pauseWork && !isCancelled()) {pauseLock.wait();}}} catch (InterruptedException e) {return null;}
			if (isCancelled() || exitTasksEarly) {return null;}
			final Bitmap bitmap = processBitmap(data);
			if (bitmap == null) {return null;}
			final RecyclingDrawable drawable = new RecyclingDrawable(context.getResources(), bitmap);
			// The field is read once, so releaseResources on the main thread can't null it between
			// the check and the put.
			final ImageCache cache = imageCache;
			if (cache != null) {cache.put(String.valueOf(data), drawable);}
			return drawable;

		}

		@Override
		protected void onPostExecute(RecyclingDrawable drawable) {

			final ImageView imageView = viewReference.get();
			// If the view was collected or a newer task owns it, the result is dropped and the
			// callback is not called.
			if (imageView == null || tasks.get(imageView) != this) {return;}
			tasks.remove(imageView);
			// exitTasksEarly is checked again because it may have been set after the decode
			// finished.
			final boolean shown = drawable != null && !exitTasksEarly;
			if (shown && fadeIn) {

				// Fades the image in over a transparent first layer.
				final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {new ColorDrawable(Color.TRANSPARENT), drawable});
				imageView.setImageDrawable(transition);
				transition.startTransition(FADE_IN_TIME);

			} else if (shown) {imageView.setImageDrawable(drawable);}
			if (callback != null) {callback.onImageLoaded(shown);}

		}

	}

}
