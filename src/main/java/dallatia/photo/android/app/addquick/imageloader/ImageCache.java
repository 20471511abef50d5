/*
 * Keeps decoded RecyclingDrawables in an LruCache keyed by the data string, with the capacity and
 * the entry sizes both counted in kilobytes. CacheParams fixes the capacity, and getInstance parks
 * each named cache in a retained fragment so it outlives re-creation of the activity. Eviction or
 * removal marks a drawable as no longer cached, so it can recycle its bitmap once no view shows
 * it.
 */
package dallatia.photo.android.app.addquick.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * A memory LRU cache of loaded drawables, sized in kilobytes.
 */
public class ImageCache {

	private final LruCache<String, RecyclingDrawable> memoryCache;

	public static class CacheParams {

		private final String name;
		private final int memoryClass;
		/**
		 * This is 4096 KB, that is 4 MB, unless setMemCacheSizePercent replaces it; memoryClass is
		 * in megabytes.
		 */
		private int memCacheSize = 4096;

		public CacheParams(Context context, String name) {

			this.name = name;
			memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		}

		/**
		 * Sets the cache to this share of the app's memory, for example 0.25f of 64 MB gives 16 MB.
		 */
		public void setMemCacheSizePercent(float percent) {memCacheSize = Math.round(percent * memoryClass * 1024);}

	}

	/**
	 * Holds a cache while its activity is re-created.
	 */
	public static class RetainFragment extends Fragment {

		private ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setRetainInstance(true);

		}

	}

	private ImageCache(CacheParams params) {

		memoryCache = new LruCache<String, RecyclingDrawable>(params.memCacheSize) {

			// Runs alike on eviction, explicit removal, evictAll and replacement of a key.
			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingDrawable oldValue, RecyclingDrawable newValue) {oldValue.setIsCached(false);}

			// The +1 makes even a bitmap under 1 KB count; 160000 bytes count as 157.
			@Override
			protected int sizeOf(String key, RecyclingDrawable value) {return value.getBitmap().getByteCount() / 1024 + 1;}

		};

	}

	/**
	 * The cache of that name kept by a retained fragment of the manager, made on first use.
	 */
	static ImageCache getInstance(FragmentManager fm, CacheParams params) {

		final String tag = "ImageCache." + params.name;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {

			fragment = new RetainFragment();
			// Allowing state loss lets this run after the activity has saved its state, where a
			// plain commit throws.
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();

		}
		if (fragment.cache == null) {fragment.cache = new ImageCache(params);}
		return fragment.cache;

	}

	RecyclingDrawable get(String key) {return memoryCache.get(key);}

	void put(String key, RecyclingDrawable drawable) {

		drawable.setIsCached(true);
		memoryCache.put(key, drawable);

	}

	void clear() {memoryCache.evictAll();}

}
