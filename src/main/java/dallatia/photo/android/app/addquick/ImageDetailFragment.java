package dallatia.photo.android.app.addquick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import dallatia.photo.android.app.addquick.imageloader.DeviceCheck;
import dallatia.photo.android.app.addquick.imageloader.ImageFetcher;
import dallatia.photo.android.app.addquick.imageloader.ImageRecycler;

/**
 * One pager page. It loads its image through the hosting ImageDetailActivity's fetcher and hides
 * the progress bar when loading ends.
 */
public class ImageDetailFragment extends Fragment implements ImageRecycler.LoadCallback {

	private String imageData;
	private ImageFetcher imageLoader;
	private ImageView imageView;
	private ProgressBar progressBar;

	/**
	 * Factory method to generate a new instance of the fragment given an image data.
	 * 
	 * @param imageData
	 *        The data to load the image with
	 * @return A new instance of ImageDetailFragment with the image data as argument
	 */
	public static ImageDetailFragment newInstance(String imageData) {

		final ImageDetailFragment fragment = new ImageDetailFragment();
		final Bundle args = new Bundle();
		// This key must match the one read in onCreate.
		args.putString("extra_image_data", imageData);
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public void onImageLoaded(boolean success) {progressBar.setVisibility(View.GONE);}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so imageView is set. Under any other host no load starts and
		// the bar stays visible.
		if (getActivity() instanceof ImageDetailActivity) {

			imageLoader = ((ImageDetailActivity) getActivity()).getImageLoader();
			/*
			 * Load the image with the ImageFetcher of the activity.
			 */
			imageLoader.loadImage(imageData, imageView, this);

		}

		/*
		 * Pass clicks on the image on to the activity.
		 */
		if ((getActivity() instanceof View.OnClickListener) && (DeviceCheck.hasHoneycomb())) {imageView.setOnClickListener((View.OnClickListener) getActivity());}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Null when the fragment was created without arguments.
		imageData = getArguments() != null ? getArguments().getString("extra_image_data") : null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate and locate the main ImageView
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		imageView = (ImageView) v.findViewById(R.id.imageView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
		return v;

	}

	@Override
	public void onDestroy() {

		// The view may never have been created, so it is checked for null first.
		if (imageView != null) {

			// Cancel any pending image work
			ImageRecycler.cancelWork(imageView);
			imageView.setImageDrawable(null);

		}

		super.onDestroy();

	}

}
