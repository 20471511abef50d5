package dallatia.photo.android.app.addquick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dallatia.photo.android.app.addquick.gallery.ImageRegistry;
import dallatia.photo.android.app.addquick.imageloader.ImageCache;
import dallatia.photo.android.app.addquick.imageloader.ImageFetcher;

/**
 * Full-screen pager over ImageRegistry.images. The enter and crop buttons store the current
 * image's URI and open the editor or crop screen. On every create it also records in preferences
 * which bucket the album screen should reopen.
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set only in openCropper, so it outlives this screen while the crop screen runs. It is
	 * finished and cleared in onDestroy.
	 */
	public static Activity detailActivity = null;
	private ImagePagerAdapter pagerAdapter;
	private ViewPager pager;
	private int imagePosition;
	private ImageFetcher imageLoader;
	private int bucketId;
	private String bucketName;
	private int fromActivity;
	private AdView adView;

	/*
	 * Loads the banner ad.
	 */
	private void loadBannerAd(int adViewId) {

		adView = (AdView) findViewById(adViewId);
		// A status of -10 requests no ad and 10 a plain request. Any other value requests with the
		// "npa" extra set.
		int consentStatus = AdConfig.getAdConsentStatus(getApplicationContext());
		if (consentStatus != -10) {

			AdRequest adRequest;
			if (consentStatus == 10) {

				/*
				 * Request the banner.
				 */
				adRequest = new AdRequest.Builder().build();

			} else {

				/*
				 * Request the non-personalized banner.
				 */
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

			}
			adView.loadAd(adRequest);

		}

	}

	/*
	 * Called on the activity. Binds on-click listeners to multiple buttons.
	 */
	private void bindClickListeners() {

		findViewById(R.id.detail_image_enter).setOnClickListener(this);
		findViewById(R.id.detail_image_cancel).setOnClickListener(this);
		findViewById(R.id.detail_image_crop).setOnClickListener(this);

	}

	/*
	 * Opens the editing screen and closes the list screen we came from.
	 */
	private void openEditor() {

		/*
		 * Init our editor stuff
		 */
		final Intent editorIntent = new Intent(this, AEdit.class);
		// An origin of 0 finishes ATop.topActivity and 1 finishes ImageGridActivity.instance. Any
		// exception, such as a null static, is swallowed so the editor still opens.
		if (this.fromActivity == 0) {try {ATop.topActivity.finish();} catch (Exception e) {e.getMessage();}}
		if (this.fromActivity == 1) {try {ImageGridActivity.instance.finish();} catch (Exception e) {}}

		/*
		 * Start the editing activity.
		 */
		startActivity(editorIntent);
		/*
		 * Before closing the activity.
		 */
		this.finish();

	}

	/*
	 * Opens the crop screen.
	 */
	private void openCropper() {

		/*
		 * Init our crop stuff
		 */
		final Intent cropIntent = new Intent(this, ACrop.class);

		// Passes on the origin received in this activity's intent, which is -1 when none was
		// given.
		cropIntent.putExtra("from_activity", fromActivity);

		/*
		 * Keep a reference to this activity.
		 */
		detailActivity = ImageDetailActivity.this;

		/*
		 * Start the crop activity.
		 */
		startActivity(cropIntent);

	}

	/*
	 * Saves the Uri of the current image in the preferences.
	 */
	private void saveImageUri() {

		// The page index doubles as an index into ImageRegistry.images, so the registry must not
		// have shrunk since the adapter was built.
		final int position = pager.getCurrentItem();

		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageRegistry.images.get(position).getId());
		final String imageUri = uri.toString();

		/*
		 * Then save this URI into the preference manager.
		 */
		try {

			final Resources res = this.getResources();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageDetailActivity.this);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(res.getString(R.string.set_img_uri), imageUri);
			editor.apply();

		} catch (Exception e) {}

	}

	/*
	 * Here we are going to save the last Grid values.
	 */
	private void saveGridState() {

		/*
		 * Get the referencs to the shared Preferences variables.
		 */
		SharedPreferences.Editor appState = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// An origin of 0 clears the flag so the album screen starts at its bucket list. Any other
		// origin, including -1, stores the bucket and position that
		// ImageGridActivity.restoreLastState reads back.
		if (fromActivity == 0) {appState.putBoolean(getString(R.string.set_last_Grid_set), false);} else {

			/*
			 * Save in our local shared preferences that we have went open an image.
			 */
			appState.putBoolean(getString(R.string.set_last_Grid_set), true);

			/*
			 * Because of this, save the bucket name and the id for auto-opening the last saved directory.
			 */
			appState.putInt(getString(R.string.set_last_BucketId), bucketId);
			appState.putString(getString(R.string.set_last_BucketName), bucketName);
			// This is -1 when the intent had no "position_image" extra.
			appState.putInt(getString(R.string.set_last_ImageId), imagePosition);

		}

		appState.apply();

	}

	public ImageFetcher getImageLoader() {
		return imageLoader;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View v) {

		// Every click toggles low-profile mode before the switch, including image taps that
		// ImageDetailFragment forwards here.
		if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);} else {pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);}

		switch (v.getId()) {

		case R.id.detail_image_enter:

			// Runs before the editor starts, so the stored URI is the page visible at the click.
			saveImageUri();
			openEditor();
			break;

		case R.id.detail_image_cancel:

			finish();
			break;

		case R.id.detail_image_crop:

			// Runs before the crop screen starts, so the stored URI is the page visible at the
			// click.
			saveImageUri();
			openCropper();
			break;

		default:
			break;

		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		loadBannerAd(R.id.detail_adView_banner);

		final DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;

		// maxX is the longer and maxY the shorter side, whatever the orientation. For example,
		// 720x1280 gives a thumb size of 1280/3*2 = 852, and 1080x1920 gives 1920/2 = 960.
		final int maxX = (height > width) ? height : width;
		final int maxY = (height < width) ? height : width;

		/*
		 * On medium sized screens use two thirds of the longer screen side, otherwise half of it.
		 */
		final int imageThumbSize = ((maxY > 480) && (maxY <= 720) ? maxX / 3 * 2 : maxX / 2);

		// "images" keeps this cache apart from the album grid's "thumbs" cache.
		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "images");
		cacheParams.setMemCacheSizePercent(0.25f);

		/*
		 * The ImageFetcher takes care of loading the images into the pager.
		 */
		imageLoader = new ImageFetcher(this, imageThumbSize);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
		imageLoader.setImageFadeIn(false);

		// The page count is fixed here. Images added to or removed from the registry later are not
		// seen by the pager.
		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), ImageRegistry.images.size());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setPageMargin(0);
		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);

		/*
		 * Fullscreen
		 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// All extras default to -1. A missing position leaves the pager on its first page.
		final int position = getIntent().getIntExtra("extra_image", -1);
		bucketId = getIntent().getIntExtra("bucket_id", -1);
		bucketName = getIntent().getStringExtra("bucket_name");
		imagePosition = getIntent().getIntExtra("position_image", -1);
		fromActivity = getIntent().getIntExtra("from_activity", -1);

		if (position != -1) {

			/*
			 * Set the Id of the image to the pager.
			 */
			pager.setCurrentItem(position);

		}

		bindClickListeners();
		// Runs on every create, so recreation writes the same state again.
		saveGridState();

	}

	@Override
	protected void onDestroy() {

		imageLoader.closeCache();
		imageLoader.releaseResources();

		if (adView != null) {adView.destroy();}

		// Drops the static reference so it does not keep a destroyed activity.
		try {if (detailActivity != null) {detailActivity.finish();}} catch (Exception e) {}
		detailActivity = null;

		super.onDestroy();

	}

	@Override
	protected void onPause() {

		// Set before the flush so pending loads stop while paused. onResume clears it again.
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();

		if (adView != null) {adView.pause();}
		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();
		imageLoader.setExitTasksEarly(false);
		if (adView != null) {adView.resume();}

	}

	/**
	 * Builds each page from its registry index. The state adapter destroys fragments outside the
	 * offscreen limit and keeps only their saved state.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			pageCount = size;
		}

		private final int pageCount;

		@Override
		public Fragment getItem(int position) {

			// The position must stay below pageCount, and the registry must still hold that many
			// images.
			final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageRegistry.images.get(position).getId());
			return ImageDetailFragment.newInstance(uri.toString());

		}

		@Override
		public int getCount() {
			return pageCount;

		}

	}

}
