/*
 * Tests saving from the editor under Robolectric. A save writes a JPEG into the app's folder on
 * external storage that matches the view's getSaveImg render, passes it to the media scanner, and
 * opens ASave with a FileProvider URI. From ASave the user can share the picture, go back to ATop
 * or return to editing. Further cases cover the rating prompt on the fourth save under a Japanese
 * locale only, the date-based file name per locale, and the error toast when the folder cannot be
 * made. editor() opens a loaded editor, and save() clicks save and returns whatever activity was
 * started.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The folder that saves go into, under the app's folder name.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(),
			app.getString(R.string.app_name_folder));

	// FileProvider caches its roots per process, but each test has its own external storage
	@Before
	public void freshProvider() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// Rebuilds the provider so getUriForFile resolves against this test's storage.
		Robolectric.buildContentProvider(FileProvider.class).create();
	}

	private static GraffitiView graffiti(AEdit a) {
		ViewGroup g = a.findViewById(R.id.layout_edit);
		int n = g.getChildCount();
		// Null until the last child is a GraffitiView, which serves as the loaded signal.
		return n > 0 && g.getChildAt(n - 1) instanceof GraffitiView ? (GraffitiView) g.getChildAt(n - 1) : null;
	}

	// The editor on a stored picture, loaded
	private AEdit editor() throws Exception {
		File pic = TestMedia.picture("DCIM", "a.jpg", TestMedia.pattern(90, 60), 0);
		pref.edit().putString(app.getString(R.string.set_img_uri), Uri.fromFile(pic).toString()).commit();
		AEdit a = Robolectric.setupActivity(AEdit.class);
		TestMedia.waitFor(() -> graffiti(a) != null);
		return a;
	}

	// Clicks save; gives the activity started then (null after a toast)
	private static Intent save(AEdit a) throws Exception {
		a.findViewById(R.id.m_img_save).performClick();
		// Either outcome ends the wait; when only a toast appears, the result is null.
		TestMedia.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void saveWritesJpegThenSaveScreenSharesAndGoesToTop() throws Exception {
		AEdit a = editor();
		Intent i = save(a);
		File[] files = dir.listFiles();
		// Exactly one file confirms that a single save writes one JPEG.
		assertEquals(1, files.length);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		Bitmap out = BitmapFactory.decodeFile(files[0].getPath());
		Bitmap render = graffiti(a).getSaveImg();
		int w = render.getWidth(), h = render.getHeight();
		assertEquals(w, out.getWidth());
		assertEquals(h, out.getHeight());
		int[] e = new int[w * h], g = new int[w * h];
		render.getPixels(e, 0, w, 0, 0, w, h);
		out.getPixels(g, 0, w, 0, 0, w, h);
		long d = 0;
		for (int k = 0; k < e.length; k++) {
			for (int s = 0; s < 24; s += 8) {
				d += Math.abs((e[k] >> s & 255) - (g[k] >> s & 255));
			}
		}
		// The RGB differences are summed over all pixels; the bound of 3 * pixels * 4 keeps the
		// mean per channel under 4, which leaves room for JPEG loss.
		assertTrue("mean error " + d / 3.0 / e.length, d < 3L * e.length * 4);

		assertEquals(ASave.class.getName(), i.getComponent().getClassName());
		Uri uri = FileProvider.getUriForFile(a, app.getPackageName() + ".provider", files[0]);
		assertEquals(uri.toString(), i.getStringExtra("SEND_IMAGE_URI"));
		// No rating prompt on a first save.
		assertFalse(i.getBooleanExtra("SEND_AKE_RATING", true));

		ASave s = Robolectric.buildActivity(ASave.class, i).setup().get();
		assertNotNull(((ImageView) s.findViewById(R.id.save_image)).getDrawable());
		s.findViewById(R.id.save_share).performClick();
		// The share click starts a wrapper intent whose EXTRA_INTENT carries the real send intent.
		Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The read grant lets the receiving app open the FileProvider URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		s.findViewById(R.id.save_top).performClick();
		assertTrue(s.isFinishing());
		// ASave's result code is handed back to the editor, as onActivityResult would be.
		shadowOf(a).receiveResult(i, shadowOf(s).getResultCode(), null);
		assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void fourthSaveAsksForRatingInJapaneseOnly() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		// A stored count of 2 makes this save the third.
		pref.edit().putInt(app.getString(R.string.set_saved_count), 2).commit();
		AEdit a = editor();
		Intent i = save(a);
		assertFalse(i.getBooleanExtra("SEND_AKE_RATING", true));
		// The save screen counts the third save; back to editing reloads the count
		ASave s = Robolectric.buildActivity(ASave.class, i).setup().get();
		// ASave increments the count when it opens.
		assertEquals(3, pref.getInt(app.getString(R.string.set_saved_count), 0));
		s.findViewById(R.id.save_edit).performClick();
		shadowOf(a).receiveResult(i, shadowOf(s).getResultCode(), null);
		// Returning to editing keeps the editor open and starts nothing.
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		i = save(a);
		// The fourth save under the Japanese locale asks for a rating.
		assertTrue(i.getBooleanExtra("SEND_AKE_RATING", false));

		// Either answer stops the asking; yes opens the store page
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			// The flag is reset on each pass so that the dialog shows again on a new ASave.
			pref.edit().putBoolean(app.getString(R.string.set_ask_ratings), true).commit();
			s = Robolectric.buildActivity(ASave.class, i).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(pref.getBoolean(app.getString(R.string.set_ask_ratings), true));
			Intent store = shadowOf(s).getNextStartedActivity();
			// Only the positive answer starts the store page intent for this package.
			assertEquals(which == DialogInterface.BUTTON_POSITIVE ? "market://details?id=" + app.getPackageName() : null,
					store == null ? null : store.getData().toString());
		}

		Locale.setDefault(Locale.US);
		pref.edit().putInt(app.getString(R.string.set_saved_count), 3)
				.putBoolean(app.getString(R.string.set_ask_ratings), true).commit();
		// Under the US locale, the same count and flag give no prompt.
		assertFalse(save(editor()).getBooleanExtra("SEND_AKE_RATING", true));
	}

	@Test
	public void fileNameIsTheDateInTheLocalesFormat() throws Exception {
		AEdit a = Robolectric.setupActivity(AEdit.class);
		// Each case gives the default locale, the expected pattern and the locale used to format
		// it; German saves use US month names.
		Object[][] cases = {{Locale.JAPAN, "yyyyMMdd_HHmmss", Locale.JAPAN}, {Locale.GERMANY, "MMMddyyyy_HHmmss", Locale.US}};
		for (Object[] c : cases) {
			Locale.setDefault((Locale) c[0]);
			// The time is taken before and after, since the second may tick in between; either
			// stamp is accepted.
			long t0 = System.currentTimeMillis();
			File f = new File(a.createOutputPath());
			long t1 = System.currentTimeMillis();
			// createOutputPath makes the folder as well as returning the name.
			assertTrue(dir.isDirectory());
			assertEquals(dir, f.getParentFile());
			SimpleDateFormat fmt = new SimpleDateFormat((String) c[1], (Locale) c[2]);
			String name = f.getName();
			assertTrue(name, name.equals(app.getString(R.string.app_name) + "_" + fmt.format(new Date(t0)) + ".jpg")
					|| name.equals(app.getString(R.string.app_name) + "_" + fmt.format(new Date(t1)) + ".jpg"));
		}
	}

	@Test
	public void saveWhoseFolderCannotBeMadeShowsError() throws Exception {
		AEdit a = editor();
		// A plain file at the folder's path keeps the directory from being made, so the save ends
		// in the error toast instead of ASave.
		assertTrue(dir.createNewFile());
		assertNull(save(a));
		assertEquals(app.getString(R.string.error_saved), ShadowToast.getTextOfLatestToast());
	}
}
