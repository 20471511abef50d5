/*
 * Shows the saved picture whose URI string arrives in the SEND_IMAGE_URI extra, and lets the user
 * share it, go back to editing or go on to the start screen. onCreate wires the three buttons to
 * onClick and raises the saved-count preference. When SEND_AKE_RATING is true, it also opens the
 * dialog built in askRating. The result code is all that goes back to the caller: RESULT_OK from
 * the top button, and the default canceled result from the edit button or Back.
 */
package dallatia.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

/**
 * Save screen: shows the saved picture (SEND_IMAGE_URI), shares it, and returns to editing (not
 * OK) or to the start screen (RESULT_OK). Each opening counts one save; with SEND_AKE_RATING it
 * asks once for a rating.
 */
public class ASave extends Activity implements View.OnClickListener {
	private Uri imageUri;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asave);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		imageUri = Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI"));
		((ImageView) findViewById(R.id.save_image)).setImageURI(imageUri);
		findViewById(R.id.save_share).setOnClickListener(this);
		findViewById(R.id.save_edit).setOnClickListener(this);
		findViewById(R.id.save_top).setOnClickListener(this);
		// A recreated screen neither counts nor asks again.
		if (savedInstanceState == null) {
			String key = getString(R.string.set_saved_count);
			// A missing key counts as 0, so the first save stores 1; apply writes it in the
			// background.
			pref.edit().putInt(key, pref.getInt(key, 0) + 1).apply();
			if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
				askRating();
			}
		}
	}

	// レビュー依頼: どちらの回答でも以後は聞かない
	private void askRating() {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pref.edit().putBoolean(getString(R.string.set_ask_ratings), false).apply();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// When no app can open the store page, the exception is caught and the dialog
					// simply closes.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + getPackageName())));
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};
		new AlertDialog.Builder(this).setMessage(R.string.ask_rating)
				.setPositiveButton(R.string.yes, answer)
				.setNegativeButton(R.string.no, answer).show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, imageUri);
			// The grant lets the chosen app read this content URI for the share without needing
			// its own access to it.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser appears every time, even when the user has set a default app for this
			// type.
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			break;
		case R.id.save_top:
			// AEdit goes on to the start screen.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.save_edit:
			// Finishing without setResult leaves RESULT_CANCELED, the not-OK answer that returns
			// the user to editing.
			finish();
			break;
		}
	}
}
