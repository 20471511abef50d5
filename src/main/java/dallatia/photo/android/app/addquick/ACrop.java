/*
 * Runs a crop screen for one image: on start it reads the last image URI from the default shared
 * preferences and either loads it in the background with CropLoadTask or opens the system image
 * picker. Picker results come back through onActivityResult and are loaded on the main thread by
 * loadImage, which also stores the URI for the next start. The aspect buttons pass a code to the
 * CropView and tint the chosen icon, and the confirm button applies the crop, closes the screens
 * named by the "from_activity" extra and opens AEdit. The fields cropView, loading and loadPending
 * are shared by the background task and onImageLoadFailed to decide whether a finished load is
 * shown or treated as a failure. A banner ad is loaded from the user's consent status and follows
 * the activity's pause, resume and destroy calls.
 */
package dallatia.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class ACrop extends Activity implements View.OnClickListener {
    private AdView adView;
    private Uri imageUri;
    private RelativeLayout cropLayout;
    private CropView cropView;
    /**
     * Request code for ACTION_PICK, used below KitKat; onActivityResult handles it exactly like
     * REQUEST_GET_CONTENT.
     */
    private final int REQUEST_PICK = 111;
    private final int REQUEST_GET_CONTENT = 112;
    /**
     * Id of the icon currently tinted by highlightAspect; it is 0 until bindViews makes the first
     * call, so that first call has no earlier icon to clear.
     */
    private int selectedAspectId;
    /**
     * Set when a picker result has been loaded, then read and reset by onRestart so that returning
     * from the picker keeps this screen open.
     */
    private boolean imagePicked;
    /**
     * Cleared only by onImageLoadFailed, or by doInBackground when the view can't be built; once
     * false, CropLoadTask.onResult reports a failed load instead of showing the view.
     */
    boolean loadPending = true;
    /**
     * True from CropLoadTask.onPreExecute until its onResult; while it is true, onImageLoadFailed
     * leaves the failure to the task.
     */
    boolean loading;

    /**
     * Read from the "from_activity" extra with -1 as default; finishSourceActivities closes
     * screens only for 0 or 1, so any other value closes none.
     */
    private int fromActivity = 0;

    /**
     * Builds the CropView off the main thread and attaches it when done, showing a spinner dialog
     * in between. The activity is held weakly, so every step first checks whether it is still
     * reachable and returns early if it is not.
     */
    public static class CropLoadTask extends AsyncTask<Uri, Void, Long> {
        private WeakReference<ACrop> activityRef;
        /**
         * Created in onPreExecute and dismissed in onResult; it stays null if the activity was
         * gone or finishing at the start.
         */
        ProgressDialog progressDialog;

        CropLoadTask(ACrop activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doInBackground(Uri... uris) {
            // If the activity has been collected, nothing is built and onResult will return early
            // too.
            ACrop activity = activityRef.get();
            if (activity == null)
                return null;
            // The view is only constructed here; it is attached to cropLayout in onResult on the
            // main thread. The result is always null. A view that can't be built is reported by
            // onResult as a failed load, as loadImage does.
            try {
                activity.cropView = new CropView(activity, uris[0]);
            } catch (Exception e) {
                e.printStackTrace();
                activity.loadPending = false;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ACrop activity = activityRef.get();
            // A finishing activity gets no dialog, and loading then stays false.
            if (activity == null || activity.isFinishing())
                return;

            try {
                // Failures while building or showing the dialog are swallowed, so the load goes on
                // without a spinner.
                progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                try {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e1) {
                    e1.getMessage();
                }
            } catch (Exception e2) {
                e2.getMessage();
            }

            // Set even if the dialog could not be shown, so onImageLoadFailed can tell that a load is in
            // progress.
            activity.loading = true;
        }

        @Override
        protected void onPostExecute(Long result) {
            // All result handling is in onResult.
            onResult(result);
        }

        /**
         * Runs on the main thread. It clears loading, then either attaches the built view or hands
         * off to onLoadFailed, which shows a toast and reopens the picker.
         */
        protected void onResult(Long result) {
            super.onPostExecute(result);
            final ACrop activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            activity.loading = false;
            // loadPending starts true and only onImageLoadFailed clears it. If it ran while
            // this task was loading, the result is treated as a failed load instead of being
            // shown.
            if (!activity.loadPending) {
                activity.onLoadFailed();
            } else {
                activity.cropLayout.addView(activity.cropView);
            }

            // The dialog and the activity reference are dropped after every completed run, so the
            // task keeps nothing alive afterwards.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            activityRef = null;
        }
    }

    /**
     * Looks up the banner and builds its request from the stored consent status: -10 loads no ad,
     * 10 sends a plain request, and any other value adds the AdMob "npa" extra set to "1", which
     * asks for non-personalized ads.
     */
    private void loadAdView(int adViewId) {
        adView = (AdView) findViewById(adViewId);

        int consentStatus = AdConfig.getAdConsentStatus(getApplicationContext());

        if (consentStatus == -10) {
            return;
        }

        AdRequest adRequest;
        if (consentStatus == 10) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.loadAd(adRequest);
    }

    /**
     * Builds the CropView synchronously, adds it to the layout, sizes the layout to it and saves
     * the URI so the next onCreate reloads this image. A null URI does nothing. If any step
     * throws, a toast is shown and the picker reopens, so the user can try another image.
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                cropView = new CropView(this, uri);
                cropLayout.addView(cropView);
                if(cropView != null) {
                    setCropSize(cropView.getWidth(), cropView.getHeight());
                }
                saveImageUri(uri);
            }
            catch (Exception e) {
                e.printStackTrace();
                FlavorUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }

    /**
     * Walks the view tree depth first, dropping image and background drawables and the click,
     * long-click and key listeners of every view. onDestroy calls it on the activity's root
     * layout.
     */
    private void releaseView(View v) {
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
            iv.setContentDescription(null);
        }
        v.setBackgroundDrawable(null);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseView(vg.getChildAt(i));
            }
        }
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setOnKeyListener(null);
    }


    /**
     * Each aspect has an icon and a text label, and both route to onClick with their own ids. The
     * free aspect starts highlighted to match the view's starting state.
     */
    private void bindViews() {
        cropLayout = findViewById(R.id.crop_image_layout);

        findViewById(R.id.crop_image_enter).setOnClickListener(this);
        findViewById(R.id.crop_image_cancel).setOnClickListener(this);
        findViewById(R.id.crop_aspect_free).setOnClickListener(this);
        findViewById(R.id.crop_aspect_original).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_1).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_4).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_3).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_5).setOnClickListener(this);
        findViewById(R.id.crop_aspect_5_4).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_3).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_2).setOnClickListener(this);
        findViewById(R.id.crop_aspect_9_16).setOnClickListener(this);
        findViewById(R.id.crop_aspect_16_9).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_2).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_1).setOnClickListener(this);
        findViewById(R.id.crop_aspect_free_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_original_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_1_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_4_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_3_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_5_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_5_4_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_3_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_2_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_9_16_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_16_9_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_2_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_1_txt).setOnClickListener(this);

        highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
    }

    /**
     * Removes the tint from the last selected icon, then tints the new one with
     * crop_selected_color. If the earlier lookup finds no view, the NullPointerException is
     * ignored so the new icon still gets tinted. Only the icon is tinted.
     */
    private void highlightAspect(int aspectId, int txtId) {
        try {
            ((ImageView) findViewById(selectedAspectId)).clearColorFilter();
        } catch (NullPointerException ignored) {}

        selectedAspectId = aspectId;
        ((ImageView) findViewById(selectedAspectId)).setColorFilter(ContextCompat.getColor(this, R.color.crop_selected_color));
    }

    /**
     * Stored under the key named by R.string.set_img_uri, the same key onCreate reads. apply()
     * writes in the background, and any failure is ignored.
     */
    private void saveImageUri(Uri uri) {
        try {
            Resources res = getResources();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(res.getString(R.string.set_img_uri), uri.toString());
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * A negative result from applyCrop keeps the user on this screen. Otherwise the source screens
     * are closed before AEdit starts with the "From_ACropActivity_Cropped" flag, and this activity
     * finishes.
     */
    private void confirmCrop() {
        if (cropView.applyCrop() < 0)
            return;

        finishSourceActivities();

        Intent cropIntent = new Intent(this, AEdit.class);
        cropIntent.putExtra("From_ACropActivity_Cropped", true);
        startActivity(cropIntent);
        finish();
    }

    /**
     * Closes earlier screens through their static references: for 0 the top and detail screens,
     * for 1 the detail and grid screens. Each finish has its own try, so a missing or failing
     * screen doesn't stop the other from closing.
     */
    private void finishSourceActivities() {
        if (fromActivity == 0) {
            try {
                ATop.topActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
            try {
                ImageDetailActivity.detailActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        if (fromActivity == 1) {
            try {
                ImageDetailActivity.detailActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
            try {
                ImageGridActivity.instance.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Called from CropLoadTask.onResult. It releases any partly built view before asking for
     * another image.
     */
    private void onLoadFailed() {
        if (cropView != null) {
            cropView.release();
        }
        cropView = null;
        FlavorUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }

    private void pickImage() {
        System.gc();
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK);
        }
        else{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GET_CONTENT);
        }
    }

    /**
     * Offers another pick or a return to the top screen. Dismissing the dialog with back counts as
     * another pick, not as cancel.
     */
    private void showLoadErrorDialog() {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From Ice Cream Sandwich up the dialog uses the device default dialog theme.
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setMessage(getString(R.string.error_load_img_for_select));

        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickImage();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToTop();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Closes the source screens, then starts ATop with "CALL_TOP" set to true and finishes this
     * activity.
     */
    private void returnToTop() {
        finishSourceActivities();

        Intent intent = new Intent(this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    /**
     * If no background load is running, it shows the "for top" error and leaves at once. During a
     * load it only clears loadPending, and CropLoadTask.onResult then reports the failure and
     * reopens the picker.
     */
    public void onImageLoadFailed() {
        loadPending = false;
        if (!loading) {
            FlavorUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
            returnToTop();
        }
    }

    /**
     * Sets the container's layout width and height to the given pixel size and centres its
     * content.
     */
    public void setCropSize(int width, int height) {
        ViewGroup.LayoutParams params = cropLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        cropLayout.setLayoutParams(params);
        cropLayout.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both request codes share one branch; after it, control falls into the empty default.
        switch (requestCode) {
            case REQUEST_PICK:
            case REQUEST_GET_CONTENT:
                // A cancel with no crop view yet leaves the screen; a cancel while an image is
                // already shown keeps it.
                if (resultCode != RESULT_OK || intent == null) {
                    // Any other failed or empty result, such as a cancel while an image is already
                    // shown, changes nothing.
                    if (resultCode == RESULT_CANCELED && cropView == null) {
                        returnToTop();
                        break;
                    }
                } else {
                    Uri imgUri;

                    if (intent.getData() != null) {
                        imgUri = intent.getData();
                    } else {
                        // Some sources return no data, so a "pictureUri" value from this
                        // activity's private preferences is used instead.
                        imgUri = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    }

                    // On success the image loads and imagePicked is set, so the next onRestart
                    // keeps this screen.
                    if (imgUri != null) {
                        loadImage(imgUri);
                        imagePicked = true;
                    } else {
                        showLoadErrorDialog();
                    }
                }
            default:
        }
    }

    @Override
    public void onClick(View v) {
        // Each aspect icon and its label map to one code for setCropAspect and one icon to tint.
        // With no CropView yet, the click does nothing.
        switch (v.getId()) {
            case R.id.crop_aspect_16_9:
            case R.id.crop_aspect_16_9_txt:
                if (cropView != null) {
                    cropView.setCropAspect(169);
                    highlightAspect(R.id.crop_aspect_16_9, R.id.crop_aspect_16_9_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_1_1:
            case R.id.crop_aspect_1_1_txt:
                if (cropView != null) {
                    cropView.setCropAspect(11);
                    highlightAspect(R.id.crop_aspect_1_1, R.id.crop_aspect_1_1_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_1_2:
            case R.id.crop_aspect_1_2_txt:
                if (cropView != null) {
                    cropView.setCropAspect(12);
                    highlightAspect(R.id.crop_aspect_1_2, R.id.crop_aspect_1_2_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_2_1:
            case R.id.crop_aspect_2_1_txt:
                if (cropView != null) {
                    cropView.setCropAspect(21);
                    highlightAspect(R.id.crop_aspect_2_1, R.id.crop_aspect_2_1_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_2_3:
            case R.id.crop_aspect_2_3_txt:
                if (cropView != null) {
                    cropView.setCropAspect(23);
                    highlightAspect(R.id.crop_aspect_2_3, R.id.crop_aspect_2_3_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_3_2:
            case R.id.crop_aspect_3_2_txt:
                if (cropView != null) {
                    cropView.setCropAspect(32);
                    highlightAspect(R.id.crop_aspect_3_2, R.id.crop_aspect_3_2_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_3_4:
            case R.id.crop_aspect_3_4_txt:
                if (cropView != null) {
                    cropView.setCropAspect(34);
                    highlightAspect(R.id.crop_aspect_3_4, R.id.crop_aspect_3_4_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_4_3:
            case R.id.crop_aspect_4_3_txt:
                if (cropView != null) {
                    cropView.setCropAspect(43);
                    highlightAspect(R.id.crop_aspect_4_3, R.id.crop_aspect_4_3_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_4_5:
            case R.id.crop_aspect_4_5_txt:
                if (cropView != null) {
                    cropView.setCropAspect(45);
                    highlightAspect(R.id.crop_aspect_4_5, R.id.crop_aspect_4_5_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_5_4:
            case R.id.crop_aspect_5_4_txt:
                if (cropView != null) {
                    cropView.setCropAspect(54);
                    highlightAspect(R.id.crop_aspect_5_4, R.id.crop_aspect_5_4_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_9_16:
            case R.id.crop_aspect_9_16_txt:
                if (cropView != null) {
                    cropView.setCropAspect(916);
                    highlightAspect(R.id.crop_aspect_9_16, R.id.crop_aspect_9_16_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_free:
            case R.id.crop_aspect_free_txt:
                if (cropView != null) {
                    cropView.setCropAspect(0);
                    highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
                    return;
                }
                break;
            case R.id.crop_aspect_original:
            case R.id.crop_aspect_original_txt:
                if (cropView != null) {
                    cropView.setCropAspect(1);
                    highlightAspect(R.id.crop_aspect_original, R.id.crop_aspect_original_txt);
                    return;
                }
                break;
            // Cancel only finishes this activity; unlike confirm and returnToTop, it closes no
            // source screens.
            case R.id.crop_image_cancel:
                finish();
                break;
            // Confirm is ignored until a CropView exists.
            case R.id.crop_image_enter:
                if (cropView != null) {
                    confirmCrop();
                    break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before setContentView so the layout is built full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acrop);
        imageUri = null;

        // Listeners are bound before any load starts, so a view built by either path can be used
        // at once.
        bindViews();
        loadAdView(R.id.crop_adView_banner);

        try {
            // Read before any load or pick, because finishSourceActivities needs it later on every
            // exit path.
            fromActivity = getIntent().getIntExtra("from_activity", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The setvalue_no_uri resource is both the default and the marker for "no image
            // stored"; a missing, unparsable or marker value opens the picker instead of loading.
            imageUri = Uri.parse(sp.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        } catch (Exception ignored) {}
        if (imageUri == null || imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            pickImage();
        } else {
            // The stored image loads in the background, and CropLoadTask attaches it when
            // finished.
            new CropLoadTask(this).execute(imageUri);
        }
    }

    /**
     * Frees the crop view's resources and the ad, empties the container, then clears drawables and
     * listeners on the whole root layout before calling the superclass.
     */
    @Override
    protected void onDestroy() {
        if (cropView != null) {
            cropView.release();
            cropView = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        cropLayout.removeAllViews();
        cropLayout = null;
        try {releaseView(findViewById(R.id.activity_crop));
        } catch (Exception e) {e.printStackTrace();}
        System.gc();

        super.onDestroy();
    }

    /**
     * Pauses the banner's work while the activity is not in the foreground; onResume restarts it.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // imageUri is the value read in onCreate; later picks do not update it. Leaves for the top
        // screen unless a pick just returned or BitmapLoader.isSelectedUri accepts that URI.
        if (!(imagePicked || BitmapLoader.isSelectedUri(imageUri))) {
            returnToTop();
        }
        // Reset so that only one restart is excused per pick.
        imagePicked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs on every focus change, gained or lost. Once a CropView exists, the container is resized
     * to the view's current size.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(cropView != null) {
            setCropSize(cropView.getWidth(), cropView.getHeight());
        }
    }
}
