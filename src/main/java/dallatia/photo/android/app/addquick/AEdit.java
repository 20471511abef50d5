/*
 * Runs the photo editing screen: it loads a picture into a GraffitiView placed inside a layout
 * sized to that view, drives the effect, eraser, undo and redo controls, and saves the result as a
 * JPEG before handing its URI to ASave. The image URI comes from default preferences in onCreate;
 * without one, or after a failed load, the user is sent to the system picker and the choice
 * returns through onActivityResult. Loading, undo/redo, history clearing and saving each run in an
 * AsyncTask that may show a non-cancelable spinner, with graffitiView and currentBitmap shared
 * between those tasks and the UI thread. Banner and interstitial ads follow a stored consent
 * status, and the saved count and rating flag decide what happens after a save.
 */
package dallatia.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements OnClickListener so that one onClick method serves the menu buttons and both undo and
 * both redo controls registered in setupListeners.
 */
public class AEdit extends Activity implements View.OnClickListener{
	private RelativeLayout editLayout;
	private GraffitiView graffitiView;
	// ------------------------------------
	private boolean resumed = true;
	/**
	 * Checked in onSaved before the interstitial is shown; when false, a save goes straight to
	 * ASave unless a rating request is due.
	 */
	private boolean showAdEnabled = true;
	// ------------------------------------
	private final int modeNormal = 12;
	/**
	 * While mode holds this value, onClick ignores every button and the back key calls
	 * resetSaveState instead of opening the exit dialog.
	 */
	private final int modeEraser = 13;
	private int mode = modeNormal;

	/**
	 * The only id that showConfirmDialog handles; any other id would show a builder with no
	 * message or buttons.
	 */
	private final int exitDialogId = 22;
	/**
	 * Id of the submenu layout now on screen; onClick hides it with the exit animation before
	 * showing the next one.
	 */
	private int subMenuId;
	/**
	 * Together with menuTextId, this is the highlighted menu pair. selectMenu reads the old values
	 * to restore their colors, so both must hold real view ids before its first call.
	 */
	private int menuButtonId;
	private int menuTextId;
	/**
	 * The three request codes let onActivityResult tell a picker result from the ASave result;
	 * both picker codes share one branch.
	 */
	private final int requestPick = 111;
	private final int requestGetContent = 112;
	private final int requestSave = 222;
	/**
	 * Read from default preferences in onCreate and used by LoadImageTask's background step, which
	 * takes the URI from this field, not from its parameters.
	 */
	private Uri imageUri;
	/**
	 * Set by writeJpegFile after every write attempt and passed to ASave under "SEND_IMAGE_URI".
	 */
	private String savedImageUri;
	/**
	 * Reloaded from preferences in onCreate and after ASave returns without RESULT_OK; onSaved
	 * uses it to decide when to ask for a rating.
	 */
	private int savedCount;
	private boolean askRatings = true;
	/**
	 * Filled on the UI thread in SaveImageTask.onPreExecute, compressed on the worker thread, then
	 * possibly recycled by recycleIfNotKept, saveImage or onDestroy.
	 */
	private Bitmap currentBitmap;
	private AdView adView;
	private InterstitialAd interstitialAd;

	// ダイアログ表示
	private void showConfirmDialog(int id) {
		AlertDialog.Builder builder;
		// From Ice Cream Sandwich on, the dialog is wrapped in the light device-default dialog
		// theme; older versions use the activity theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
					);
		}else{
			builder = new AlertDialog.Builder(this);
		}
		switch(id) {
		case exitDialogId:
			builder.setMessage(getString(R.string.really_tfinish));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The Yes button opens ATop without the "CALL_TOP" extra that goToTop adds,
					// then finishes this screen. No keeps the user editing.
					Intent intent = new Intent(getBaseContext(), ATop.class);
					startActivity(intent);
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.no), null);
			break;
		}
		builder.create();
		builder.show();
	}

	// ボタンのカラーフィルター設定
	private void setButtonTint(int buttonId, boolean enabled) {
		// Enabled buttons lose their filter. Disabled ones are only tinted with black77, so they
		// still receive clicks, and onClick has to check the history counts itself.
		if (enabled) {
			((ImageView) findViewById(buttonId)).clearColorFilter();
		} else {
			((ImageView) findViewById(buttonId)).setColorFilter(
					ContextCompat.getColor(AEdit.this, R.color.black77));
		}
	}

	// リソースの開放
	@SuppressWarnings("deprecation")
	private void recycleBitmap(Bitmap b) {
		// Because of this guard, calling the method with null or with an already recycled bitmap
		// does nothing, so several cleanup paths can share one bitmap.
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}

	// 写真読み込み
	private void loadGraffiti(Uri pictureUri) {
		if (pictureUri != null){
			// This is the synchronous load path used after the picker. It builds the view on the
			// UI thread, unlike LoadImageTask, then sizes editLayout to the view's width and
			// height.
			graffitiView = new GraffitiView(this, pictureUri);
			editLayout.addView(graffitiView);
			setCanvasSize((int)graffitiView.getViewW(), (int)graffitiView.getViewH());
		}
	}

	private void setButtonWidths(ArrayList<Integer> ids, int width) {
		for (int id : ids) {
			// Layout params are changed in place and set again, because setLayoutParams is what
			// makes the view lay itself out with the new width.
			ViewGroup.LayoutParams lp = findViewById(id).getLayoutParams();
			lp.width = width;
			findViewById(id).setLayoutParams(lp);
		}
	}

	// -10 の場合は広告を読み込まない。10 以外は非パーソナライズ広告
	private void loadBanner(int adViewId) {
		// Keeps the banner in adView so that onPause, onResume and onDestroy can pause, resume and
		// destroy it even when no ad was requested.
		adView = (AdView) findViewById(adViewId);
		int consentStatus = AdConfig.getAdConsentStatus(getApplicationContext());
		if (consentStatus != -10) {
			AdRequest adRequest;
			if (consentStatus == 10) {
				adRequest = new AdRequest.Builder().build();
			} else {
				Bundle extras = new Bundle();
				// The "npa" extra travels in a network extras bundle keyed by AdMobAdapter, which
				// is how the request carries the non-personalized setting.
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
			adView.loadAd(adRequest);
		}
	}

	// サブメニュー入退場アニメーション
	private void animateVisibility(int subMenuId, int visibility) {
		View layout = findViewById(subMenuId);
		// Animates only a real change of state: asking for VISIBLE on a shown layout, or GONE on a
		// hidden one, does nothing, so onClick may call it without checking first.
		if (visibility == View.VISIBLE) {
			if (layout.getVisibility() == View.GONE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.y_in_animation);
				layout.setAnimation(animation);
				layout.setVisibility(View.VISIBLE);
			}
		} else if (visibility == View.GONE) {
			if (layout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.y_out_animation);
				layout.setAnimation(animation);
				layout.setVisibility(View.GONE);
			}
		}
	}

	// 保存画面へ遷移
	private void openSaveScreen(boolean askRating) {
		Intent saveIntent = new Intent(AEdit.this, ASave.class);
		// ASave receives the URI of the last write and the rating flag. Its result comes back
		// under requestSave.
		saveIntent.putExtra("SEND_IMAGE_URI", savedImageUri);
		saveIntent.putExtra("SEND_AKE_RATING", askRating);
		startActivityForResult(saveIntent, requestSave);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}

	// メニュー選択
	private void selectMenu(int menuId, int textId) {
		// First returns the previously selected button and label to the base background, text
		// color and no tint, then stores the new ids and applies the selected colors and
		// save-color tint.
		findViewById(menuButtonId).setBackgroundColor(
				ContextCompat.getColor(AEdit.this, R.color.btn_base_color));
		findViewById(menuTextId).setBackgroundColor(
				ContextCompat.getColor(AEdit.this, R.color.btn_base_color));
		((ImageView) findViewById(menuButtonId)).clearColorFilter();
		((TextView) findViewById(menuTextId)).setTextColor(ContextCompat.getColor(AEdit.this,
				R.color.btncolor));
		menuButtonId = menuId;
		menuTextId = textId;
		findViewById(menuButtonId).setBackgroundColor(
				ContextCompat.getColor(AEdit.this, R.color.btn_selected_color));
		findViewById(menuTextId).setBackgroundColor(
				ContextCompat.getColor(AEdit.this, R.color.btn_selected_color));
		((ImageView) findViewById(menuButtonId)).setColorFilter(ContextCompat.getColor(
				AEdit.this, R.color.btn_save_color));
		((TextView) findViewById(menuTextId)).setTextColor(ContextCompat.getColor(AEdit.this,
				R.color.btn_save_color));
	}

	// ビューの画像・背景・リスナーを再帰的に解放
	public static void cleanupView(View view) {
		// Walks the tree depth first, clearing image, background and listeners on each view so
		// that drawables and listener objects stop being referenced from the layout.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView)view;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup  = (ViewGroup) view;
			for (int i = 0, l = viewGroup.getChildCount(); i < l; i++ ) {
				cleanupView(viewGroup.getChildAt(i));
			}
		}

		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}

	// リスナー
	private void setupListeners() {
		// editLayout is looked up here, so setupListeners must run before loadGraffiti,
		// setCanvasSize or LoadImageTask.onLoaded use it.
		editLayout = (RelativeLayout) findViewById(R.id.layout_edit);
		findViewById(R.id.m_img_effect).setOnClickListener(this);
		findViewById(R.id.m_img_eraser).setOnClickListener(this);
		findViewById(R.id.m_img_save).setOnClickListener(this);
		findViewById(R.id.effect_img_undo).setOnClickListener(this);
		findViewById(R.id.effect_img_redo).setOnClickListener(this);
		findViewById(R.id.effect_txt_undo).setOnClickListener(this);
		findViewById(R.id.effect_txt_redo).setOnClickListener(this);
		((SeekBar) findViewById(R.id.seekbar_effect_power))
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Seekbar progress is passed to setPaintAlpha unchanged. Before any view is loaded
				// the change is simply dropped.
				if (graffitiView != null) {
					graffitiView.setPaintAlpha(progress);
				}
			}
		});
		((SeekBar) findViewById(R.id.seekbar_effect_eraser_size))
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (graffitiView != null) {
					// Turns on the size guide when the drag starts; nothing here turns it off,
					// because onStopTrackingTouch is empty.
					graffitiView.setViewGuide(true);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (graffitiView != null) {
					// Progress 0 becomes 1f so the eraser never has size zero; any other value
					// passes through, so progress 25 gives 25f.
					graffitiView.setPathSizeE((progress == 0) ? 1f
							: (float) progress);
				}
			}
		});
	}

	// 保存完了処理
	private void resetSaveState() {
		if (graffitiView != null){
			graffitiView.setSaveTime(false);
		}
	}

	// レイアウト設定
	private void layoutButtons() {
		Resources resource = getResources();
		// Stays 0 if reading the preference throws; if the key is absent the default of 200 is
		// used.
		int dispWidth = 0;
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(AEdit.this);
			dispWidth = pref.getInt(
					resource.getString(R.string.set_disp_width), 200);
		} catch (Exception e) {
		}
		int buttonWidth = 120;
		ArrayList<Integer> buttonList = new ArrayList<Integer>();
		buttonList.add(R.id.m_img_effect);
		buttonList.add(R.id.m_img_eraser);
		buttonList.add(R.id.m_img_save);
		buttonList.add(R.id.m_txt_effect);
		buttonList.add(R.id.m_txt_eraser);
		buttonList.add(R.id.m_txt_save);
		// The three main buttons and their labels each get a third of the width, so a dispWidth of
		// 1080 gives 360 each.
		setButtonWidths(buttonList, (dispWidth / 3));
		buttonList.clear();
		buttonList.add(R.id.effect_img_undo);
		buttonList.add(R.id.effect_img_redo);
		buttonList.add(R.id.effect_txt_undo);
		buttonList.add(R.id.effect_txt_redo);
		int fifthWidth = (dispWidth / 5);
		// 幅は 66〜120 の範囲に収める
		buttonWidth = (fifthWidth > 120) ? 120 : ((fifthWidth < 66) ? 66 : fifthWidth);
		setButtonWidths(buttonList, buttonWidth);

		SeekBar seekBar = (SeekBar) AEdit.this
				.findViewById(R.id.seekbar_effect_eraser_size);
		ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
		// Each seekbar takes the width left after two undo/redo buttons: 1080 minus 2 × 120 gives
		// 840, and 200 minus 2 × 66 gives 68.
		lp.width = dispWidth - buttonWidth * 2;
		seekBar.setLayoutParams(lp);

		SeekBar seekBar2 = (SeekBar) AEdit.this
				.findViewById(R.id.seekbar_effect_power);
		ViewGroup.LayoutParams lp2 = seekBar2.getLayoutParams();
		lp2.width = dispWidth - buttonWidth * 2;
		seekBar2.setLayoutParams(lp2);
	}

	// 画像選択後画像読み込みエラーの場合の処理
	private void onLoadError() {
		// Frees the bitmaps of the view that failed, drops the reference so no stale view is
		// reused, then sends the user back to the picker.
		if (graffitiView != null) {
			graffitiView.releaseBitmaps();
		}
		graffitiView = null;
		FlavorUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
		pickImage();
	}

	boolean imageLoadOk = true;
	boolean loadingImage = false;
	int clearCount = 0;
	// 読み込みエラーの場合の処理
	public void onImageLoadFailed() {
		// Called when an image cannot be loaded. During LoadImageTask (loadingImage true), only
		// the flag is set and onLoaded later calls onLoadError; otherwise the user goes straight
		// to the top screen.
		clearCount++;
		imageLoadOk = false;
		if (!loadingImage) {
			FlavorUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
			goToTop();
		}
	}

	// 画像選択
	private void pickImage() {
		// fromCrop is cleared before every pick, so an image chosen here is not treated as coming
		// from the crop screen.
		fromCrop = false;
		// Before KitKat the picker uses ACTION_PICK; later versions use ACTION_GET_CONTENT. Both
		// ask for any image type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, requestPick);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, requestGetContent);
		}
	}

	// 画像選択時エラー処理
	private void showPickError() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)
					);
		}else{
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(getString(R.string.error_load_img_for_select));
		// Yes picks again, Cancel returns to the top screen, and dismissing the dialog with back
		// also opens the picker again, not the top screen.
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickImage();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToTop();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		builder.create();
		builder.show();
	}

	// 保存実行
	private void saveImage() {
		try {
			// Recycles the bitmap from any earlier save before the task replaces currentBitmap
			// with a fresh copy from graffitiView.
			recycleBitmap(currentBitmap);
			new SaveImageTask(AEdit.this).execute(0);
		} catch (Exception e) {
			return;
		}
	}

	// 保持しないオプションの場合の処理
	private void recycleIfNotKept() {
		// Reads the image-use preference with a default of "save". The bitmap is recycled for
		// every value except "photo".
		String currentImageUse = PreferenceManager.getDefaultSharedPreferences(
				AEdit.this).getString(
				getResources().getString(R.string.get_img_uri), "save");
		if (!currentImageUse.equals("photo")) {
			currentBitmap.recycle();
		}
	}

	// JPG保存
	private boolean writeJpegFile() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean success = true;
		// Compresses at quality 100 into memory first, so the file is opened only once the JPEG
		// bytes exist.
		currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		String filename = createOutputPath();
		try {
			// The stream is opened in append mode and closed in the finally block even when write
			// throws. The outer catch turns any failure, including from scanFile, into a false
			// result.
			FileOutputStream fos = new FileOutputStream(filename, true);
			try {
				fos.write(baos.toByteArray());
			} finally {
				fos.close();
			}
			scanFile(filename);
		} catch (Exception e) {
			success = false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File newFile = new File(filename);
			savedImageUri = FileProvider.getUriForFile(AEdit.this, AEdit.this.getApplicationContext().getPackageName() + ".provider", newFile).toString();
		} else {
			savedImageUri = "file://" + Uri.parse(filename);
		}
		return success;
	}

	// スキャンチェック
	public void scanFile(String filename) {
		String[] paths = new String[1];
		paths[0] = filename;
		String[] mimeTypes = new String[1];
		mimeTypes[0] = "image/jpeg";
		// Asks the media scanner to index the new file as image/jpeg. No completion callback is
		// passed, so the result is not observed.
		MediaScannerConnection.scanFile(this, paths, mimeTypes, null);
	}

	// トップ画面へ
	private void goToTop() {
		Intent intent = new Intent(AEdit.this, ATop.class);
		// The "CALL_TOP" extra marks that the top screen was opened from here; finish() removes
		// the editor from the back stack.
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}

	// 選択して遷移した際
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestPick:
		case requestGetContent:
			// A non-OK result, or OK with no intent, does nothing unless the result is
			// RESULT_CANCELED.
			if (resultCode == RESULT_OK && data != null) {
				Uri pictureUri = null;
				if (data.getData() != null) {
					pictureUri = data.getData();
				} else {
					// When the picker returns no data URI, the URI comes from this activity's
					// private preferences under "pictureUri" instead.
					final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
					pictureUri = Uri.parse(prefs.getString("pictureUri", ""));
				}
				if (pictureUri == null) {
					showPickError();
				} else {
					loadGraffiti(pictureUri);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling the picker leaves the screen only when no image is loaded yet; with
				// an image already on the canvas, editing continues.
				if (graffitiView == null) {
					goToTop();
				}
			}
			break;
		case requestSave:
			// RESULT_OK from ASave ends editing. Any other result keeps the editor open and
			// re-reads the count and rating flag, so the next onSaved uses the stored values.
			if (resultCode == RESULT_OK) {
				goToTop();
			} else {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(AEdit.this);
				try {
					savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
					askRatings  = pref.getBoolean(getString(R.string.set_ask_ratings), true);
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	// クリックされた際の処理
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// In eraser mode every click is ignored, including undo, redo and save.
		if (mode != modeEraser) {
			switch (id) {
			case R.id.m_img_effect:
				if (graffitiView != null) {
					// setRecoverMode is called on every tap of this button, but the submenu switch
					// and highlight change only when another submenu is showing.
					graffitiView.setRecoverMode(0);
					if (subMenuId != R.id.sub_effect_menu) {
						animateVisibility(subMenuId, View.GONE);
						subMenuId = R.id.sub_effect_menu;
						animateVisibility(subMenuId, View.VISIBLE);
						selectMenu(R.id.m_img_effect, R.id.m_txt_effect);
					}
				}
				break;
			case R.id.m_img_eraser:
				if (graffitiView != null) {
					graffitiView.setRecoverMode(2);
					if (subMenuId != R.id.sub_eraser_menu) {
						animateVisibility(subMenuId, View.GONE);
						subMenuId = R.id.sub_eraser_menu;
						animateVisibility(subMenuId, View.VISIBLE);
						selectMenu(R.id.m_img_eraser, R.id.m_txt_eraser);
					}
				}
				break;
			case R.id.m_img_save:
				if (graffitiView != null) {
					// Resets the view transform before saving, so the image taken in
					// SaveImageTask.onPreExecute is not affected by the current view transform.
					graffitiView.resetTransform();
					saveImage();
				}
				break;
			case R.id.effect_txt_undo:
			case R.id.effect_img_undo:
				// Undo runs only while getUndoCount is below getListSize, and redo only while
				// getUndoCount is above 0.
				if (graffitiView != null && graffitiView.getUndoCount() < graffitiView.getListSize()) {
					new UndoRedoTask(AEdit.this).execute(0);
				}
				break;
			case R.id.effect_txt_redo:
			case R.id.effect_img_redo:
				// These count checks are why a dimmed button can still be tapped without effect:
				// the task is started only when the history allows it.
				if (graffitiView != null && graffitiView.getUndoCount() > 0) {
					new UndoRedoTask(AEdit.this).execute(1);
				}
				break;
			}
		}
	}

	// Undo Redo セットアップ
	public void setHistoryEmpty(boolean empty) {
		// true dims undo and leaves redo alone; false enables undo and dims redo.
		if (empty) {
			setButtonTint(R.id.effect_img_undo, false);
		} else {
			setButtonTint(R.id.effect_img_undo, true);
			setButtonTint(R.id.effect_img_redo, false);
		}
	}

	// 作業履歴クリア処理
	public void clearDrawing() {
		// Public entry point that commits the current strokes on a worker thread behind a wait
		// dialog.
		new ClearDrawingTask(AEdit.this).execute(0);
	}

	public class ClearDrawingTask extends AsyncTask<Integer, Integer, Long> {
		Context context;
		ProgressDialog mProgressDialog;
		int result = 0;

		public ClearDrawingTask(Context context) {
			this.context = context;
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(context,
					ProgressDialog.THEME_HOLO_LIGHT);
			// The spinner cannot be dismissed by the user, which blocks input until onClearDone
			// dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(AEdit.this.getString(R.string.wait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}

		@Override
		protected Long doInBackground(Integer... params) {
			return clearDrawingImage(params);
		}

		private Long clearDrawingImage(Integer[] params) {
			if (graffitiView != null) {
				// commitStrokes runs on the worker thread; the task returns null because only the
				// side effect on graffitiView matters.
				graffitiView.commitStrokes();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... params) {
			showClearProgress(params);
		}

		private void showClearProgress(Integer[] params) {
		}

		@Override
		protected void onPostExecute(Long result) {
			onClearDone(result);
		}

		// クリア処理完了
		private void onClearDone(Long result) {
			mProgressDialog.dismiss();
			// After the strokes are committed, undo is dimmed through setHistoryEmpty(true) and the
			// view is redrawn.
			setHistoryEmpty(true);
			graffitiView.invalidate();
			// Drops the context reference once the dialog is gone, so the finished task does not
			// keep the activity.
			context = null;
		}
	}

	// 画像読み込み
	public class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
		ProgressDialog mProgressDialog;
		int result = 0;
		/**
		 * A weak reference keeps this task from holding the activity alive; each stage checks for
		 * null or finishing and stops early.
		 */
		private WeakReference<AEdit> editRef = null;

		LoadImageTask(AEdit activity) {
			editRef = new WeakReference<AEdit>(activity);
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			AEdit ref = editRef.get();
			if (ref == null || ref.isFinishing()) {
				return;
			}
			try {
				// Both inner and outer catch blocks swallow dialog failures, so a dialog that
				// cannot be created or shown does not stop the load.
				mProgressDialog = new ProgressDialog(ref, ProgressDialog.THEME_HOLO_LIGHT);
				mProgressDialog.setCancelable(false);
				mProgressDialog
				.setMessage(ref.getString(R.string.loading));
				mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try {
					if (mProgressDialog != null
							&& !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				} catch (Exception e) {
					e.getMessage();
				}
			} catch (Exception e) {
				e.getMessage();
			}
			// This is set even when the dialog failed to show, so onImageLoadFailed defers to
			// onLoaded during the load.
			ref.loadingImage = true;
		}

		@Override
		protected Long doInBackground(Uri... params) {
			return loadInBackground(params);
		}

		private Long loadInBackground(Uri[] params) {
			AEdit ref = editRef.get();
			if (ref == null || ref.isFinishing()) {
				return null;
			}
			// The view is built on the worker thread from ref.imageUri; it is added to the layout
			// only later, on the UI thread, in onLoaded.
			ref.graffitiView = new GraffitiView(ref, ref.imageUri);
			return null;
		}

		protected void onProgressUpdate(Integer... params) {
			onLoadProgress(params);
		}

		private void onLoadProgress(Integer[] params) {
		}

		@Override
		protected void onPostExecute(Long result) {
			onLoaded(result);
		}

		private void onLoaded(Long result) {
			AEdit ref = editRef.get();
			if (ref == null || ref.isFinishing()) {
				return;
			}
			// imageLoadOk is set false by onImageLoadFailed; in that case the view is discarded
			// and the picker opens again instead of the view being added.
			if (!ref.imageLoadOk) {
				ref.onLoadError();
			} else {
				ref.editLayout.addView(ref.graffitiView);
				// Sizes editLayout to the view after adding it, then invalidates so the loaded
				// picture is drawn.
				ref.setCanvasSize((int)ref.graffitiView.getViewW(), (int)ref.graffitiView.getViewH());
				ref.graffitiView.invalidate();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			editRef = null;
			// Clearing loadingImage last means any later failure report takes the immediate path
			// in onImageLoadFailed.
			ref.loadingImage = false;
		}
	}

	// Undo / Redo 処理
	public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
		Context context;
		ProgressDialog mProgressDialog;
		int result = 0;

		public UndoRedoTask(Context context) {
			this.context = context;
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			// With an empty history no dialog is created, which matches onUndoRedoDone skipping
			// its dismiss in the same case.
			if (graffitiView.getListSize() != 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mProgressDialog = new ProgressDialog(context,
							ProgressDialog.THEME_HOLO_LIGHT);
				} else {
					mProgressDialog = new ProgressDialog(context);
				}
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(AEdit.this.getString(R.string.wait));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.show();
			}
		}

		@Override
		protected Long doInBackground(Integer... params) {
			return applyUndoRedo(params);
		}

		// 反映処理
		private Long applyUndoRedo(Integer[] params) {
			// Returns early on an empty history, so neither undo nor redo runs and result stays at
			// 0.
			if (graffitiView.getListSize() == 0) {
				return null;
			}
			try {
				// 0 calls graffitiView.undo() and 1 calls redo(). onClick passes 0 from the undo
				// buttons and 1 from the redo buttons. An exception or any other value leaves
				// result at 0, so onUndoRedoDone changes no tint.
				switch (params[0]) {
				case 0:
					result = graffitiView.undo();
					break;
				case 1:
					result = graffitiView.redo();
					break;
				}
			} catch (Exception e) {
			}
			return null;
		}

		protected void onProgressUpdate(Integer... params) {
			showProgress(params);
		}

		private void showProgress(Integer[] params) {
		}

		@Override
		protected void onPostExecute(Long result) {
			onUndoRedoDone(result);
		}

		private void onUndoRedoDone(Long result) {
			// The code returned by undo or redo sets the button tints: 10 enables redo, 20 dims
			// undo, 21 enables redo and dims undo, 30 enables undo, and 40 dims redo and enables
			// undo.
			if (graffitiView.getListSize() != 0) {
				switch (this.result) {
				case 10:
					setButtonTint(R.id.effect_img_redo, true);
					break;
				case 20:
					setButtonTint(R.id.effect_img_undo, false);
					break;
				case 21:
					setButtonTint(R.id.effect_img_redo, true);
					setButtonTint(R.id.effect_img_undo, false);
					break;
				case 30:
					setButtonTint(R.id.effect_img_undo, true);
					break;
				case 40:
					setButtonTint(R.id.effect_img_redo, false);
					setButtonTint(R.id.effect_img_undo, true);
					break;
				}
				mProgressDialog.dismiss();
				graffitiView.invalidate();
				context = null;
			}
		}
	}

	// 編集画面表示システムの処理
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before super.onCreate and setContentView, so the window is
		// fullscreen from the first layout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);
		loadBanner(R.id.edit_adView_banner);
		setupInterstitial();

		try {
			// Marks whether this screen was opened with an image cropped by ACropActivity;
			// pickImage resets it.
			fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
		} catch (Exception e0) {
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(AEdit.this);
		try {
			// Falls back to the setvalue_no_uri sentinel when no URI is stored, and that sentinel
			// is compared against below to decide whether to open the picker.
			imageUri = Uri.parse(pref.getString((getString(R.string.set_img_uri)),
					(getString(R.string.setvalue_no_uri))));
		} catch (Exception e) {
		}

		try {
			savedCount = pref.getInt((getString(R.string.set_saved_count)), 0);
			askRatings  = pref.getBoolean((getString(R.string.set_ask_ratings)), true);
		} catch (Exception e) {
		}

		// Outside the Japan locale the rating request is switched off and the false value is
		// written back, so later launches skip it too.
		if (askRatings && (!Locale.getDefault().equals(Locale.JAPAN))) {
			askRatings = false;
			try {
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean((getString(R.string.set_ask_ratings)), askRatings);
				edit.apply();
			} catch (Exception e) {
			}
		}

		setupListeners();
		subMenuId = R.id.sub_effect_menu;
		// The initial ids are assigned before selectMenu because selectMenu first resets the
		// colors of the stored pair, which needs valid view ids.
		menuButtonId = R.id.m_img_effect;
		menuTextId = R.id.m_txt_effect;
		selectMenu(R.id.m_img_effect, R.id.m_txt_effect);

		layoutButtons();
		// Both history buttons start dimmed because a freshly loaded image has no undo or redo
		// history.
		setButtonTint(R.id.effect_img_redo, false);
		setButtonTint(R.id.effect_img_undo, false);
		if (imageUri == null || imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
			if (graffitiView == null) {
				FlavorUtils.showToast(getApplicationContext(),getString(R.string.error_load_img_for_select));
				pickImage();
			}
		} else {
			// A stored URI is loaded asynchronously behind a spinner; the picker path instead
			// loads synchronously in onActivityResult.
			new LoadImageTask(this).execute(imageUri);
		}
	}

	// 破棄処理
	@Override
	protected void onDestroy() {
		// Frees the bitmaps, destroys the banner and empties editLayout before cleanupView runs
		// over the remaining view tree.
		recycleBitmap(currentBitmap);
		if (graffitiView != null) {
			graffitiView.releaseBitmaps();
			graffitiView = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (interstitialAd != null) {
			interstitialAd = null;
		}
		// editLayout is emptied and set to null here, so any task that finishes after destruction
		// must not touch it.
		editLayout.removeAllViews();
		editLayout = null;
		try {
			cleanupView(findViewById(R.id.activity_aedit));
		} catch (Exception e) {
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key is always consumed here, so the default back behavior never finishes this
		// activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (mode) {
			case modeNormal:
				showConfirmDialog(exitDialogId);
				break;
			case modeEraser:
				resetSaveState();
				break;
			}
			handled = true;
		}
		return handled;
	}

	// 一時停止時
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// onSaved reads this flag, so a save that finishes while the screen is paused resets the
		// save state instead of opening ASave.
		resumed = false;
		super.onPause();
	}

	// 再開時
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 保存処理
	public class SaveImageTask extends AsyncTask<Integer, Integer, Long> {
		Context context;
		ProgressDialog mProgressDialog;
		/**
		 * Written on the worker thread by saveInBackground and read in onSaved to choose between
		 * continuing and a save-error toast.
		 */
		boolean saved;

		public SaveImageTask(Context context) {
			this.context = context;
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			try {
				mProgressDialog = new ProgressDialog(context,
						ProgressDialog.THEME_HOLO_LIGHT);
				mProgressDialog.setCancelable(false);
				mProgressDialog
				.setMessage(AEdit.this.getString(R.string.wait));
				mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if (mProgressDialog != null
						&& !mProgressDialog.isShowing())
					mProgressDialog.show();
			} catch (Exception e) {
			}
			// getSaveImg runs here, on the UI thread, after the spinner is shown; the worker
			// thread then only compresses and writes.
			currentBitmap = graffitiView
					.getSaveImg();
		}

		@Override
		protected Long doInBackground(Integer... params) {
			return saveInBackground(params);
		}

		private Long saveInBackground(Integer[] params) {
			saved = writeJpegFile();
			// Runs after the write, so the bitmap has already been compressed before it can be
			// recycled.
			recycleIfNotKept();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			onSaved(result);
		}

		private void onSaved(Long result) {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			if (saved) {
				if (resumed) {
					// 4 回に 1 回レビュー依頼付きで保存画面へ
					if ((askRatings) && (savedCount != 0) && ((savedCount % 4) == 3)) {
						openSaveScreen(true);
					} else if (showAdEnabled && (interstitialAd != null) && interstitialAd.isLoaded()) {
						interstitialAd.show();
					} else {
						openSaveScreen(false);
					}
				} else {
					resetSaveState();
				}
			} else {
				FlavorUtils.showToast(getApplicationContext(), AEdit.this.getString(R.string.error_saved));
			}
			context = null;
		}
	}

	public void setCanvasSize(int w, int h) {
		// Resizes editLayout to exactly the view's width and height in pixels, so the canvas takes
		// the picture's displayed size rather than the layout's own size.
		ViewGroup.LayoutParams lp = editLayout.getLayoutParams();
		lp.width = w;
		lp.height = h;
		editLayout.setLayoutParams(lp);
	}

	public boolean fromCrop = false;

	public String createOutputPath() {
		String singleFileName;
		final long takenTime = System.currentTimeMillis();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(takenTime);
		SimpleDateFormat dateFormat;
		// The Japan locale names files with a numeric year, month and day; other locales use a US
		// English month abbreviation, then day and year. Both end with hours, minutes and seconds.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.JAPAN);
		} else {
			dateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss",
					Locale.US);
		}
		String dir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name_folder);
		singleFileName = getString(R.string.app_name) + "_" + dateFormat.format(calendar.getTime()) + ".jpg";
		String path = dir + "/" + singleFileName;
		File destDir = new File(dir);
		if (!destDir.exists()) {
			// mkdir creates only the last directory level, and a failure is ignored, so the path
			// is returned even when the folder does not exist.
			if (!destDir.mkdir()) {
				// ERROR
			}
		}
		return path;
	}

	private void setupInterstitial() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Requests the next ad as soon as this one closes, then continues to ASave without
				// the rating request.
				loadInterstitial();
				openSaveScreen(false);
			}
		});
		loadInterstitial();
	}

	private void loadInterstitial() {
		int consentStatus = AdConfig.getAdConsentStatus(getApplicationContext());
		// Uses the same consent rules as loadBanner. With status -10 no ad loads, so isLoaded
		// stays false and onSaved opens ASave directly.
		if (consentStatus != -10) {
			AdRequest adRequest;
			if (consentStatus == 10){
				adRequest = new AdRequest.Builder().build();
			}else{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
			interstitialAd.loadAd(adRequest);
		}
	}
}
