/*
 * Shows the photo buckets in ImageRegistry.buckets as a grid of cover thumbnails with names, and
 * passes a tapped bucket's id and name to a host that implements OnBucketSelectedListener.
 * onCreate loads the buckets and builds an ImageFetcher with a thumbnail cache, which
 * BucketAdapter uses for each cell's cover. The adapter reports no items until a one-time layout
 * listener has measured the grid, set one header and set the image size. Pause and resume switch
 * the fetcher's early exit on and off.
 */
package dallatia.photo.android.app.addquick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dallatia.photo.android.app.addquick.gallery.ImageRegistry;
import dallatia.photo.android.app.addquick.imageloader.DeviceCheck;
import dallatia.photo.android.app.addquick.imageloader.ImageCache;
import dallatia.photo.android.app.addquick.imageloader.ImageFetcher;

public class BucketGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface OnBucketSelectedListener {
		public void onBucketSelected(int bucketId, String bucketName);
	}

	private BucketAdapter adapter;
	private ImageFetcher imageLoader;
	private int thumbSize;
	private int spacing;
	/**
	 * Stays null when the host does not implement the interface, and onItemClick then ignores
	 * taps.
	 */
	public OnBucketSelectedListener listener;

	private void attachListener(Context activity) {

		try {

			if (activity instanceof OnBucketSelectedListener) {

				listener = (OnBucketSelectedListener) activity;

			}

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBucketSelectedListener");
		}

	}

	/*
	 * On Attachement to the activity. Get the listener.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// On API level 22 and lower the listener is also set here through attachListener.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {attachListener(activity);}

	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		if (context instanceof OnBucketSelectedListener) {

			try {

				listener = (OnBucketSelectedListener) context;

			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement OnBucketSelectedListener");
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		// The bucket list must be loaded before the grid first asks the adapter for items.
		ImageRegistry.loadBuckets(getActivity());
		adapter = new BucketAdapter(getActivity());

		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);

		/*
		 * The ImageFetcher takes care of loading the images into the GridView.
		 */
		imageLoader = new ImageFetcher(getActivity(), thumbSize);
		imageLoader.setLoadingImage(R.drawable.empty_photo);
		imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.image_album_fragment, container, false);
		final GridView gridView = (GridView) view.findViewById(R.id.album_gridView_bucket);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Work is paused only during a fling below Honeycomb; every other scroll state
				// resumes it, so covers load once the fling ends.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

					if (!DeviceCheck.hasHoneycomb()) {imageLoader.setPauseWork(true);}

				} else {imageLoader.setPauseWork(false);}
			}

		});

		/*
		 * This listener gets the final width of the GridView to calculate the number of columns and from it the size of the
		 * thumbnails.
		 */
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// headerCount doubles as the flag that sizes are known: it stays 0, and getCount
				// returns 0, until a layout where the grid is wide enough for one column.
				if (adapter.getHeaderCount() == 0) {
					// Example: width 1080, thumbSize 200 and spacing 10 give 1080 / 210 = 5
					// columns, a column width of 1080 / 5 - 10 = 206, and an image size of (206 /
					// 10) * 8 = 160. A width of 0 gives no columns, so the listener waits for a
					// later layout.
					final int numColumns = gridView.getWidth() / (thumbSize + spacing);
					if (numColumns > 0) {

						final int columnWidth = (gridView.getWidth() / numColumns) - spacing;
						// The header count is set first so getCount is no longer 0 when
						// setImageSize refreshes the grid with the new size.
						adapter.setHeaderCount(1);
						adapter.setImageSize((columnWidth / 10) * 8);

						/*
						 * The sizes are set, so the listener is no longer needed.
						 */
						if (DeviceCheck.hasJellyBean()) {gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);} else {gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);}

					}
				}
			}
		});

		return view;

	}

	@Override
	public void onDestroy() {

		imageLoader.closeCache();
		super.onDestroy();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The item id equals position minus headerCount, which is the bucket index. A header
		// selects nothing.
		if (listener != null && position >= adapter.getHeaderCount()) {listener.onBucketSelected(ImageRegistry.buckets.get((int) id).getId(), ImageRegistry.buckets.get((int) id).getName());}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.clear_cache:

			imageLoader.clearCache();
			return true;

		}

		return super.onOptionsItemSelected(item);

	}

	/*
	 * The fragment Pause resume call back.
	 */
	@Override
	public void onPause() {

		// Releases work paused by a fling before telling pending tasks to end early and flushing
		// the thumbnail cache.
		imageLoader.setPauseWork(false);
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();
		imageLoader.setExitTasksEarly(false);
		// Redrawing the cells calls loadImage again for each visible bucket now that early exit is
		// off.
		adapter.notifyDataSetChanged();

	}

	/*
	 * Adapter for the bucket grid. The first items are empty header views.
	 */
	private class BucketAdapter extends BaseAdapter {

		private final Context context;

		/**
		 * 0 by 0 until setImageSize builds params for the measured size.
		 */
		private LinearLayout.LayoutParams itemParams;
		private int imageSize = 0;
		private int headerCount = 0;
		private int titleHeight = 0;

		public BucketAdapter(Context context) {

			this.context = context;
			itemParams = new LinearLayout.LayoutParams(0, 0);
			titleHeight = (int) context.getResources().getDimension(R.dimen.album_title);

		}

		public int getHeaderCount() {
			return headerCount;
		}

		public void setImageSize(int size) {

			// A repeated size returns without new params, a fetcher update or a refresh.
			if (size != imageSize) {

				imageSize = size;

				itemParams = new LinearLayout.LayoutParams(imageSize, imageSize);

				imageLoader.setImageSize(size);
				notifyDataSetChanged();

			}
		}

		public void setHeaderCount(int count) {this.headerCount = count;}

		@Override
		public int getCount() {

			int value = 0;
			// For example, 12 buckets and one header give 13; before the grid is measured the
			// count is 0.
			if (getHeaderCount() != 0) {value = ImageRegistry.buckets.size() + headerCount;}
			return value;

		}

		@Override
		public Object getItem(int position) {return position < headerCount ? null : ImageRegistry.buckets.get(position - headerCount).getCoverImage();}

		@Override
		public long getItemId(int position) {return position < headerCount ? 0 : position - headerCount;}

		/**
		 * Header views are type 1 and cells type 0, so a recycled header View, which has no
		 * item_image, is never handed to a cell.
		 */
		@Override
		public int getItemViewType(int position) {return (position < headerCount) ? 1 : 0;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			final LayoutInflater inflater;

			if (position < headerCount) {

				// Each header is an empty full-width View of titleHeight.
				if (view == null) {view = new View(context);}
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, titleHeight));

			} else {

				if (convertView == null) {

					inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.list_item, parent, false);

				}

				/*
				 * Get the subviews.
				 */
				final ImageView picture = (ImageView) view.findViewById(R.id.item_image);
				final TextView name = (TextView) view.findViewById(R.id.item_text);

				// Only cells whose image height differs from imageSize get the shared params,
				// which resizes views recycled from before a size change.
				if (picture.getLayoutParams().height != imageSize) {picture.setLayoutParams(itemParams);}

				/*
				 * Load the thumbnail image
				 */
				imageLoader.loadImage(ImageRegistry.buckets.get(position - headerCount).getCoverImage(), picture);
				name.setText(ImageRegistry.buckets.get(position - headerCount).getName());

			}
			return view;
		}

		@Override
		public int getViewTypeCount() {return 2;}

		@Override
		public boolean hasStableIds() {return true;}

	}

}
