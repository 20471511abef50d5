/*
 * Runs the start screen. On creation it records the display width and the height left for a
 * picture, then shows the all-images grid in top_grid once storage access is held. On API 23 and
 * up, a missing permission starts a runtime request, and onRequestPermissionsResult shows the grid
 * only if both permissions are then granted; older versions go straight to the grid. The static
 * topActivity points at the live instance so other screens can finish it.
 */
package dallatia.photo.android.app.addquick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The start screen: all images, newest first, and a button to the album. It stores the screen
 * sizes that the editor and the crop screen read.
 */
public class ATop extends FragmentActivity implements View.OnClickListener {

	/**
	 * This activity while it lives. ImageDetailActivity and ACrop finish it when they leave for
	 * the editor.
	 */
	public static Activity topActivity = null;
	private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/*
	 * The editor and the crop screen fit the picture into the screen less their two bars and the
	 * banner.
	 */
	private void saveScreenSizes() {

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final Resources res = getResources();
		// For example, bar_height 144 px and banner_height 150 px give bars 438, so a
		// 1920-pixel-high display leaves a view height of 1482.
		final int bars = 2 * res.getDimensionPixelSize(R.dimen.bar_height) + res.getDimensionPixelSize(R.dimen.banner_height);

		// The width goes under both keys because the view area keeps the full width and only the
		// height loses the bars.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(getString(R.string.set_disp_width), metrics.widthPixels)
				.putInt(getString(R.string.set_view_width), metrics.widthPixels)
				.putInt(getString(R.string.set_view_height), metrics.heightPixels - bars)
				.apply();

	}

	private boolean hasStoragePermission() {

		for (String permission : storagePermissions) {
			// Returns false at the first permission not granted, so both storage permissions must
			// be held.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {return false;}
		}
		return true;

	}

	private void showGrid() {

		// A recreated activity gets its fragment back from the manager, so adding another would
		// stack a second grid.
		if (getSupportFragmentManager().findFragmentById(R.id.top_grid) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.top_grid, ImageGridFragment.newInstance(0, getString(R.string.app_name), true, 0, 0)).commit();
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.top_album) {
			startActivity(new Intent(this, ImageGridActivity.class));
			// Finishing takes the start screen off the stack; Back from the album's bucket list
			// starts a new one.
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atop);
		topActivity = this;
		saveScreenSizes();
		findViewById(R.id.top_album).setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= 23 && !hasStoragePermission()) {requestPermissions(storagePermissions, 1);} else {showGrid();}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code and grant array are not read; the current state decides, so a refusal
		// leaves top_grid without a grid.
		if (hasStoragePermission()) {showGrid();}

	}

	@Override
	protected void onDestroy() {

		// The check keeps an older instance, destroyed after a newer one was created, from
		// clearing the newer reference.
		if (topActivity == this) {topActivity = null;}
		super.onDestroy();

	}

}
