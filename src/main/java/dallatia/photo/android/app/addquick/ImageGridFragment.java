package dallatia.photo.android.app.addquick;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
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

import dallatia.photo.android.app.addquick.gallery.ImageRegistry;
import dallatia.photo.android.app.addquick.imageloader.DeviceCheck;
import dallatia.photo.android.app.addquick.imageloader.ImageCache;
import dallatia.photo.android.app.addquick.imageloader.ImageFetcher;

/**
 * Fragment showing a GridView of image thumbnails. The thumbnails are loaded through an
 * ImageFetcher backed by an ImageCache.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * These statics are set by newInstance and read in onCreate and onItemClick, so the most
     * recent newInstance call decides what every instance shows. They also go into the arguments
     * bundle, from which a restored fragment reads them back.
     */
    public static int bucketId = 0;
    public static String bucketName;
    public static boolean showAllImages = false;
    public static int fromActivity = 0;

    private ImageAdapter adapter;
    private ImageFetcher imageFetcher;
    /**
     * Written by the scroll listener and sent to the detail screen as "position_image". It counts
     * header cells too.
     */
    public static int firstVisibleItem;
    public static int selectedPosition;
    private int thumbnailSize;
    private int thumbnailSpacing;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageGridFragment() {}

    public static ImageGridFragment newInstance(int newBucketId, String newBucketName, boolean showAll, int position, int origin) {
        final ImageGridFragment fragment = new ImageGridFragment();
        final Bundle args = new Bundle();
        args.putString("text", newBucketName);
        args.putInt("bucket_id", newBucketId);
        args.putBoolean("show_all_image", showAll);
        args.putInt("from_activity", origin);
        bucketId = newBucketId;
        bucketName = newBucketName;
        showAllImages = showAll;
        selectedPosition = position;
        fromActivity = origin;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bucketId = getArguments().getInt("bucket_id");
            bucketName = getArguments().getString("text");
            showAllImages = getArguments().getBoolean("show_all_image");
            fromActivity = getArguments().getInt("from_activity");
        }
        setHasOptionsMenu(true);
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        if (showAllImages) {
            ImageRegistry.loadAllImages(getActivity());
        } else {
            ImageRegistry.loadBucketImages(getActivity(), bucketId);
        }
        adapter = new ImageAdapter(getActivity());
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        final ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class
        imageFetcher = new ImageFetcher(getActivity(), thumbnailSize);
        if (!showAllImages) {
            imageFetcher.setLoadingImage(R.drawable.empty_photo);
        }
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView absListView, final int first, final int visibleCount, final int totalCount) {
                firstVisibleItem = first;
            }

            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Pause fetcher while flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // The fetcher is paused during a fling only before Honeycomb. On later
                    // versions loading continues while flinging.
                    if (!DeviceCheck.hasHoneycomb()) {
                        imageFetcher.setPauseWork(true);
                    }
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }
        });
        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column.
        // The column width is used to set the height of each view so we get nice square thumbnails.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    // A header count of 0 means the grid has not been measured yet. getCount
                    // returns 0 until then, so the grid stays empty. The listener is removed only
                    // once at least one column fits. Otherwise it runs again on the next layout,
                    // for example while the width is still 0.
                    if (adapter.getHeaderCount() == 0) {
                        // For example, width 1080, size 100 and spacing 8 give 1080/108 = 10
                        // columns. The item height is then 1080/10 - 8 = 100.
                        final int numColumns = gridView.getWidth() / (thumbnailSize + thumbnailSpacing);
                        if (numColumns > 0) {
                            final int columnWidth = (gridView.getWidth() / numColumns) - thumbnailSpacing;
                            // One header per column, so the empty views fill exactly the first
                            // row.
                            adapter.setHeaderCount(numColumns);
                            adapter.setItemHeight(columnWidth);
                            if (DeviceCheck.hasJellyBean()) {
                                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                        gridView.setSelection(selectedPosition);
                    }
                }
            });
        return v;
    }

    @Override
    public void onDestroy() {
        // Pairs with addImageCache in onCreate.
        imageFetcher.closeCache();
        super.onDestroy();
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        // A header cell opens nothing.
        if (position < adapter.getHeaderCount()) {
            return;
        }
        final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
        // The id is the position minus the header count, which is the index into
        // ImageRegistry.images.
        i.putExtra("extra_image", (int) id);
        i.putExtra("bucket_id", bucketId);
        i.putExtra("bucket_name", bucketName);
        i.putExtra("position_image", firstVisibleItem);
        i.putExtra("from_activity", fromActivity);

        if (DeviceCheck.hasJellyBean()) {
            // The detail activity scales up from the bounds of the tapped cell.
            final ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_cache:
                imageFetcher.clearCache();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // onResume never clears the fling pause, so it is reset here rather than left set across
        // the pause.
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
        // Rebinds the visible cells so loading restarts once the exit flag is cleared.
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter that backs the GridView. The first row holds empty header views, one per
     * column, followed by the image thumbnails.
     */
    private class ImageAdapter extends BaseAdapter {
        private final Context context;
        private int itemHeight = 0;
        private int headerCount = 0;
        private int headerHeight = 0;
        private AbsListView.LayoutParams itemLayoutParams;

        public ImageAdapter(final Context context) {
            super();
            this.context = context;
            itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            headerHeight = (int) context.getResources().getDimension(R.dimen.album_title);
        }

        public int getHeaderCount() {
            return headerCount;
        }

        /**
         * An unchanged height returns early, which avoids a full rebind. A new LayoutParams object
         * is built on a real change, and getView compares against its height.
         */
        public void setItemHeight(final int height) {
            if (height == itemHeight) {
                return;
            }
            itemHeight = height;
            itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            imageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setHeaderCount(final int headerCount) {
            this.headerCount = headerCount;
        }

        @Override
        public int getCount() {
            // Returns 0 until onGlobalLayout has set the column count.
            return getHeaderCount() == 0 ? 0 : ImageRegistry.images.size() + headerCount;
        }

        @Override
        public Object getItem(final int position) {
            return position < headerCount ? null : ImageRegistry.images.get(position - headerCount).getSource();
        }

        @Override
        public long getItemId(final int position) {
            return position < headerCount ? 0 : position - headerCount;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            // Headers use type 1, so the grid never recycles a header view as an image cell. The
            // ImageView cast in getView relies on this.
            return (position < headerCount) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup container) {
            // First check if this is the top row
            if (position < headerCount) {
                if (convertView == null) {
                    convertView = new View(context);
                }
                // Give the empty view the height of the album title
                if (!showAllImages) convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
                return convertView;
            }
            // Now handle the main ImageView thumbnails
            ImageView imageView;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                imageView = new RecyclingImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(itemLayoutParams);
            } else { // Otherwise re-use the converted view
                imageView = (ImageView) convertView;
            }
            // Check the height matches our calculated column width
            if (imageView.getLayoutParams().height != itemHeight) {
                imageView.setLayoutParams(itemLayoutParams);
            }
            // Finally load the image into the ImageView
            imageFetcher.loadImage(ImageRegistry.images.get(position - headerCount).getSource(), imageView);
            return imageView;
        }
    }
}
