/*
 * Runs the album screen: a BucketGridFragment in album_fragment, replaced on the back stack by an
 * ImageGridFragment when a bucket is chosen or when ImageDetailActivity.saveGridState left the
 * last bucket saved. viewState records which grid shows; the top button and back key use it to
 * leave for ATop or to pop back to the buckets. Any exception while setting up the fragments
 * resets the saved image Uri and opens ACrop instead.
 */
package dallatia.photo.android.app.addquick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ImageGridActivity extends FragmentActivity implements View.OnClickListener, BucketGridFragment.OnBucketSelectedListener {

	/**
	 * Set at the end of a successful onCreate; ImageDetailActivity.openEditor finishes the
	 * activity through this field when its origin is 1.
	 */
	public static Activity instance = null;
	private int bucketId;
	private AdView adView;
	private String bucketName;
	private final int stateBuckets = 1;
	private final int stateImages = 2;
	private int viewState = stateBuckets;
	private int imagePosition = 0;

	/*
	 * Loads the banner ad.
	 */
	private void loadBannerAd(int adViewId) {

		adView = (AdView) findViewById(adViewId);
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
	 * Called on the activity. Binds the on-click listener to the top button.
	 */
	private void bindTopButton() {

		findViewById(R.id.album_top_totop).setOnClickListener(this);

	}

	/**
	 * Returns the saved set_last_Grid_set flag, false when absent. Missing keys leave bucketId
	 * unchanged, bucketName empty and imagePosition 0.
	 */
	private boolean restoreLastState() {

		boolean success = false;

		try {

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageGridActivity.this);

			success = prefs.getBoolean(getString(R.string.set_last_Grid_set), false);
			bucketId = prefs.getInt(getString(R.string.set_last_BucketId), bucketId);
			bucketName = prefs.getString(getString(R.string.set_last_BucketName), "");
			imagePosition = prefs.getInt(getString(R.string.set_last_ImageId), 0);

		} catch (Exception e) {e.getMessage();}

		return success;

	}

	/*
	 * Called when the album screen couldn't be set up. Clears the saved image Uri and opens the crop screen.
	 */
	private void resetLastState() {

		try {

			final SharedPreferences.Editor appState = PreferenceManager.getDefaultSharedPreferences(ImageGridActivity.this).edit();
			// Overwrites the saved image Uri with setvalue_no_uri before handing over to ACrop.
			appState.putString(getResources().getString(R.string.set_img_uri), getResources().getString(R.string.setvalue_no_uri));
			appState.apply();

		} catch (Exception e) {e.getMessage();}

		startActivity(new Intent(this, ACrop.class));
		finish();

	}

	/**
	 * Open the top activity.
	 */
	public void openTop() {

		startActivity(new Intent(this, ATop.class));
		this.finish();

	}

	@Override
	public void onBucketSelected(int bucketId, String bucketName) {

		// A chosen bucket opens at position 0, while onCreate passes the saved imagePosition; the
		// back stack entry lets showBucketList pop back to the bucket grid.
		viewState = stateImages;

		((TextView) this.findViewById(R.id.album_top_title)).setText(bucketName);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment imageFragment = ImageGridFragment.newInstance(bucketId, bucketName, false, 0, 1);
		ft.replace(R.id.album_fragment, imageFragment);
		ft.addToBackStack(null);
		ft.commit();

	}

	public void showBucketList() {

		viewState = stateBuckets;

		((TextView) this.findViewById(R.id.album_top_title)).setText(getString(R.string.select_bucket));
		getSupportFragmentManager().popBackStack();

		/*
		 * Get the shared preferences instances.
		 */
		SharedPreferences.Editor appState = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Clearing the flag makes the next onCreate start on the bucket list rather than reopen
		// this bucket.
		appState.putBoolean(getString(R.string.set_last_Grid_set), false);
		appState.apply();

	}

	@Override
	public void onClick(View v) {

		final int buttonId = v.getId();

		// Only the top button acts: on the bucket list it goes to ATop, on an image grid it
		// returns to the buckets.
		if (viewState == stateBuckets) {switch (buttonId) {case R.id.album_top_totop:openTop();break;default:break;}} else if (viewState == stateImages) {switch (buttonId) {case R.id.album_top_totop:showBucketList();break;default:break;}}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aalbum);

		/*
		 * Load the banner ad's into this activity
		 */
		loadBannerAd(R.id.gall_adView_banner);

		// On any exception resetLastState opens ACrop and onCreate returns before the top button
		// is bound or instance is set.
		try {

			// The tag is found only when the fragment manager has restored the bucket grid, so
			// fragments are added once.
			if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null) {

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment bucketFragment = new BucketGridFragment();
				ft.add(R.id.album_fragment, bucketFragment, "ImageGridActivity");
				ft.commit();

				// The bucket grid is committed first, so the restored image grid replaces it with
				// a back stack entry and back returns to the buckets.
				if (restoreLastState()) {

					viewState = stateImages;

					((TextView) this.findViewById(R.id.album_top_title)).setText(bucketName);
					FragmentTransaction fbt = getSupportFragmentManager().beginTransaction();
					Fragment imageFragment = ImageGridFragment.newInstance(bucketId, bucketName, false, imagePosition, 1);
					fbt.replace(R.id.album_fragment, imageFragment);
					fbt.addToBackStack(null);
					fbt.commit();

				}

			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

				// Recreated over a restored bucket grid, which still sits on the back stack.
				viewState = stateImages;

			}

		} catch (Exception e) {resetLastState();return;}

		bindTopButton();
		instance = this;

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		if (adView != null) {adView.destroy();}

		// Finishes whatever activity instance holds, possibly this one, ignoring exceptions, then
		// clears the field.
		try {if (instance != null) {instance.finish();}} catch (Exception e) {}
		instance = null;

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean value = false;

		// Back is always consumed without the default handling; any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			switch (viewState) {

			case stateBuckets:

				openTop();
				break;

			case stateImages:

				showBucketList();
				break;

			default:
				break;

			}

			value = true;

		}

		return value;

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {

		if (adView != null) {adView.pause();}

		super.onPause();

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (adView != null) {adView.resume();}

	}

}
