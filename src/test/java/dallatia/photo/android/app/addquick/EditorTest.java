/*
 * Tests the editor AEdit and its GraffitiView under Robolectric. The picture is shown as blurred
 * layers with a sharp focus circle; a tap moves the focus, eraser strokes uncover the picture, and
 * undo and redo step through the strokes. The tests also cover the power seekbar, the leave dialog
 * that leads to ATop, the picker fallback, the flavor and PointMapper's inverse mapping. start()
 * stores the picture URI and the view area in preferences, waits for the loading task and keeps
 * the decoded picture. sharp() compares the rendered view against that picture pixel by pixel.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The fields edit, view and own are set by start() and used by every helper below it.
	 */
	private AEdit edit;
	private GraffitiView view;
	private Bitmap own;

	// Waits for the task whose progress dialog the last step showed
	private static void settle() throws InterruptedException {
		// The dialog is captured when this is called, so the step before must have shown one; the
		// wait then lasts until it is dismissed.
		Dialog d = ShadowDialog.getLatestDialog();
		TestMedia.waitFor(() -> !d.isShowing());
	}

	// The editor on an 800x600 picture in an 800x800 area: 400x300 blur layers drawn at scale 2
	private void start() throws Exception {
		// An 800x600 picture in an 800x800 area fits at scale 1, so screen coordinates equal
		// picture coordinates for own.
		File pic = TestMedia.picture("DCIM", "e.jpg", TestMedia.pattern(800, 600), 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.set_img_uri), Uri.fromFile(pic).toString())
				.putInt(app.getString(R.string.set_view_width), 800)
				.putInt(app.getString(R.string.set_view_height), 800).commit();
		edit = Robolectric.setupActivity(AEdit.class);
		settle();
		ViewGroup g = edit.findViewById(R.id.layout_edit);
		// The GraffitiView is the last child of the edit layout.
		view = (GraffitiView) g.getChildAt(g.getChildCount() - 1);
		own = BitmapFactory.decodeFile(pic.getPath());
	}

	private void touch(int action, int x, int y) {
		// The events go straight to the view with time 0, which is enough for its touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// An eraser stroke across the picture at screen row y, 80 pixels wide
	private void stroke(int y) {
		touch(MotionEvent.ACTION_DOWN, 100, y);
		touch(MotionEvent.ACTION_MOVE, 700, y);
		touch(MotionEvent.ACTION_UP, 700, y);
	}

	// Whether the view shows the picture's own pixel at (x, y) rather than a blurred one
	private boolean sharp(int x, int y) {
		// Sized to the 800x600 view so that render pixels line up with own.
		Bitmap r = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(r));
		int a = r.getPixel(x, y), b = own.getPixel(x, y), d = 0;
		for (int s = 0; s < 24; s += 8) {
			// The shifts 0, 8 and 16 take blue, green and red and leave alpha out. A total under
			// 12 counts as sharp; a difference of (3, 4, 4) = 11 passes.
			d += Math.abs((a >> s & 255) - (b >> s & 255));
		}
		return d < 12;
	}

	private void click(int id) throws InterruptedException {
		edit.findViewById(id).performClick();
		// Undo and redo run as a task behind a progress dialog, so each click waits for it.
		settle();
	}

	private boolean tinted(int id) {
		// In these tests a tinted button is one with nothing to undo or redo.
		return ((ImageView) edit.findViewById(id)).getColorFilter() != null;
	}

	@Test
	public void editorBlursAroundFocusMovesItErasesUndoesAndAsksBeforeLeaving() throws Exception {
		start();
		ViewGroup.LayoutParams lp = edit.findViewById(R.id.layout_edit).getLayoutParams();
		assertEquals(800, lp.width);
		assertEquals(600, lp.height);
		// The focus circle: radius 32 around the layers' centre, 64 on screen
		assertTrue(sharp(400, 300));
		// (400, 400) is 100 pixels from the centre, outside the 64-pixel circle.
		assertFalse(sharp(400, 400));
		assertFalse(sharp(200, 150));

		touch(MotionEvent.ACTION_DOWN, 200, 150);
		touch(MotionEvent.ACTION_UP, 200, 150);
		// Moving the focus re-renders the layers behind a progress dialog.
		settle();
		assertTrue(sharp(200, 150));
		assertFalse(sharp(400, 300));

		// Eraser mode makes the following strokes uncover the sharp picture.
		edit.findViewById(R.id.m_img_eraser).performClick();
		assertFalse(sharp(400, 500));
		assertTrue(tinted(R.id.effect_img_undo));
		stroke(500);
		assertTrue(sharp(400, 500));
		assertFalse(tinted(R.id.effect_img_undo));
		assertTrue(tinted(R.id.effect_img_redo));
		// Undo hides the only stroke (21), redo shows it again (40)
		click(R.id.effect_img_undo);
		assertFalse(sharp(400, 500));
		assertTrue(tinted(R.id.effect_img_undo));
		assertFalse(tinted(R.id.effect_img_redo));
		click(R.id.effect_img_redo);
		assertTrue(sharp(400, 500));
		assertFalse(tinted(R.id.effect_img_undo));
		assertTrue(tinted(R.id.effect_img_redo));

		// No power, no blend over the picture
		((SeekBar) edit.findViewById(R.id.seekbar_effect_power)).setProgress(0);
		assertTrue(sharp(400, 300));

		// The key is consumed and nothing starts until the dialog is answered.
		assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(shadowOf(edit).peekNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's posted click handling, which starts ATop and finishes the editor.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.isFinishing());
	}

	// Undo hides the newest shown stroke (10 while one stays), redo shows the oldest hidden one (30 while one stays hidden)
	@Test
	public void undoAndRedoStepOneStrokeAtATime() throws Exception {
		start();
		edit.findViewById(R.id.m_img_eraser).performClick();
		stroke(500);
		stroke(400);
		// The first undo hides the newest stroke, at row 400. Both buttons lose their tint because
		// there is now one stroke to undo and one to redo.
		click(R.id.effect_img_undo);
		assertTrue(sharp(600, 500));
		assertFalse(sharp(600, 400));
		assertFalse(tinted(R.id.effect_img_undo));
		assertFalse(tinted(R.id.effect_img_redo));
		click(R.id.effect_img_undo);
		assertFalse(sharp(600, 500));
		// Redo brings back row 500, the older hidden stroke, while row 400 stays hidden.
		click(R.id.effect_img_redo);
		assertTrue(sharp(600, 500));
		assertFalse(sharp(600, 400));
		assertFalse(tinted(R.id.effect_img_undo));
		assertFalse(tinted(R.id.effect_img_redo));
		// Committed strokes leave none hidden to show again
		view.commitStrokes();
		assertEquals(40, view.redo());
	}

	@Test
	public void noStoredPictureOpensPickerWhoseAnswerLoads() throws Exception {
		AEdit a = Robolectric.setupActivity(AEdit.class);
		// With no stored picture, the editor starts the image picker.
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File pic = TestMedia.picture("DCIM", "p.jpg", TestMedia.pattern(800, 600), 0);
		// The pick comes back as the activity's result and is loaded into a GraffitiView.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		ViewGroup g = a.findViewById(R.id.layout_edit);
		assertTrue(g.getChildAt(g.getChildCount() - 1) instanceof GraffitiView);
	}

	@Test
	public void flavorIsPhotoAndPointMapperUndoesRotationAndScale() throws Exception {
		assertEquals("photo", FlavorUtils.getFlavor(app));
		assertTrue(FlavorUtils.isPhotoFlavor(app));
		start();
		GraffitiView.PointMapper m = view.new PointMapper(100, 60);
		for (int angle : new int[] {90, 270}) {
			// The layers' matrix: rotation about the scaled image's centre after the scale
			Matrix f = new Matrix();
			f.preRotate(angle, 75, 45);
			f.preScale(1.5f, 1.5f);
			float[] p = {30, 20};
			f.mapPoints(p);
			// mapPoint must take the forward-mapped point back to (30, 20) exactly, for both a
			// quarter turn and three quarters.
			m.mapPoint(angle, p[0], p[1], 1.5f);
			assertEquals(30, m.mappedX, 0);
			assertEquals(20, m.mappedY, 0);
		}
	}
}
