/*
 * Tests the crop screen under Robolectric. A picture URI stored in the default preferences starts
 * ACrop, which fits the picture into its layout and shades everything outside the chosen aspect
 * frame. On enter it writes the frame, in stored picture pixels, to the crop preference keys and
 * starts AEdit. The helpers build a three-band test picture, start the activity, wait for layout,
 * render a pixel, replay a drag and compare the stored crop. Further cases cover EXIF rotation,
 * region loading from a large picture and the picker fallback for a missing or unreadable URI.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
	/**
	 * The same default preferences the activity reads "set_img_uri" from and writes the
	 * "set_cropped_*" keys to.
	 */
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	// 480x240 JPEG: red up to x 80, green to 400, blue after
	private Uri wide(String name) throws Exception {
		// The band bounds make a centred 4:3 frame land on green alone: height 240 gives width
		// 320, starting at (480 - 320) / 2 = 80 and ending at 400.
		Bitmap b = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		Canvas c = new Canvas(b);
		android.graphics.Paint p = new android.graphics.Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, 80, 240, p);
		p.setColor(Color.BLUE);
		c.drawRect(400, 0, 480, 240, p);
		return Uri.fromFile(TestMedia.picture("Crop", name, b, 0));
	}

	private ACrop start(String uri) {
		// Stored before the build, since setup() runs the activity's creation, which reads it;
		// null leaves the key unset to reach the picker path.
		if (uri != null)
			sp.edit().putString("set_img_uri", uri).commit();
		return Robolectric.buildActivity(ACrop.class).setup().get();
	}

	private static ViewGroup layout(Activity a, int id) {
		ViewGroup g = a.findViewById(id);
		// The image view is added and laid out after setup returns, so tests wait for a measured
		// child; pixel() cannot render a zero-sized view.
		TestMedia.waitFor(() -> g.getChildCount() > 0 && g.getChildAt(0).getWidth() > 0);
		return g;
	}

	private static int pixel(View v, int x, int y) {
		// Drawing the whole view captures the shading overlay as well as the picture.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static boolean green(int c) {
		// Green must be more than twice the stronger of red and blue, which tolerates JPEG and
		// scaling blur; dimming by the shade scales all channels, so shaded green still passes.
		return Color.green(c) > 2 * Math.max(Color.red(c), Color.blue(c));
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share one downTime, so the view sees a single gesture that moves by (x1
		// - x0, y1 - y0).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private void assertCrop(int left, int top, int width, int height) {
		// The default of -9 makes a missing key fail, and the delta of 1 absorbs rounding between
		// screen and picture coordinates.
		assertEquals(left, sp.getInt("set_cropped_left", -9), 1);
		assertEquals(top, sp.getInt("set_cropped_top", -9), 1);
		assertEquals(width, sp.getInt("set_cropped_width", -9), 1);
		assertEquals(height, sp.getInt("set_cropped_height", -9), 1);
	}

	@Test
	public void cropJobFromStoredUriToEditor() throws Exception {
		ACrop a = start(wide("wide.jpg").toString());
		View v = layout(a, R.id.crop_image_layout).getChildAt(0);
		// Fitted into the default 300x300 area, whole frame unshaded
		assertEquals(300, v.getWidth());
		// The 300-pixel area scales the 480x240 picture by 300 / 480 = 0.625, which makes 240 *
		// 0.625 = 150.
		assertEquals(150, v.getHeight());
		assertTrue(green(pixel(v, 150, 75)));
		// Screen x 10 is picture x 16, inside the red band, and it reads bright because free
		// aspect shades nothing.
		assertTrue(Color.red(pixel(v, 10, 75)) > 220);

		a.findViewById(R.id.crop_aspect_4_3).performClick();
		// The selected aspect button carries a colour filter, and the previous one loses it.
		assertNotNull(((ImageView) a.findViewById(R.id.crop_aspect_4_3)).getColorFilter());
		assertNull(((ImageView) a.findViewById(R.id.crop_aspect_free)).getColorFilter());
		// Outside the centred 200x150 frame is shaded
		assertTrue(Color.red(pixel(v, 10, 75)) < 160);

		a.findViewById(R.id.crop_image_enter).performClick();
		// The 200x150 frame centred in 300x150 starts at screen x 50; dividing by 0.625 gives 80,
		// 0, 320, 240 in picture pixels.
		assertCrop(80, 0, 320, 240);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
		assertTrue(a.isFinishing());

		// The editor shows the green 4:3 region alone
		AEdit e = Robolectric.buildActivity(AEdit.class, next).setup().get();
		GraffitiView g = (GraffitiView) layout(e, R.id.layout_edit).getChildAt(0);
		// The editor's view keeps the 4:3 ratio of the cropped region.
		assertEquals(4 / 3f, g.getViewW() / g.getViewH(), 0.02);
		// Pixels two in from each side are both green, so neither the red nor the blue band was
		// carried over.
		assertTrue(green(pixel(g, 2, g.getHeight() / 2)));
		assertTrue(green(pixel(g, g.getWidth() - 3, g.getHeight() / 2)));
	}

	@Test
	public void frameFromTouchLiesInUnrotatedPixels() throws Exception {
		Uri uri = wide("turned.jpg");
		ExifInterface exif = new ExifInterface(uri.getPath());
		// ROTATE_90 makes the picture show upright as 240x480, which fits the 300x300 area as
		// 150x300.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		ACrop a = start(uri.toString());
		View v = layout(a, R.id.crop_image_layout).getChildAt(0);
		assertEquals(150, v.getWidth());
		assertEquals(300, v.getHeight());

		// The 1:1 frame is 150x150, centred vertically at (300 - 150) / 2 = 75.
		a.findViewById(R.id.crop_aspect_1_1).performClick();
		// The 150x150 frame at y 75 shrinks by its corner to 75x75, then a drag past the top
		// stops at the picture's edge: 50..125 x 0..75 on screen
		drag(v, 150, 225, 75, 150);
		// This drag starts inside the frame and away from its corners, so it moves the frame by
		// (+50, -100): left goes from 0 to 50 and top from 75 to -25, which is then held at 0.
		drag(v, 37, 112, 87, 12);
		// Screen 50..125 divided by 0.625 is upright 80..200 x 0..120. Turned back, upright y
		// 0..120 becomes stored x 0..120, and upright x becomes stored y 240 - 200..240 - 80 =
		// 40..160.
		a.findViewById(R.id.crop_image_enter).performClick();
		// Screen 80..200 x 0..120 of the 240x480 upright picture, turned back
		assertCrop(0, 40, 120, 120);
	}

	// A 400 pixel square of a 1600x1200 picture, asked for at 288, is sampled from the square
	@Test
	public void croppedPartOfALargePictureKeepsTheSizeAskedFor() throws Exception {
		Uri uri = Uri.fromFile(TestMedia.picture("Crop", "large.jpg", TestMedia.pattern(1600, 1200), 0));
		// Waiting for layout lets the activity finish its own load before the stored crop
		// rectangle is replaced.
		layout(start(uri.toString()), R.id.crop_image_layout);
		sp.edit().putInt("set_cropped_left", 600).putInt("set_cropped_top", 400)
				.putInt("set_cropped_width", 400).putInt("set_cropped_height", 400).commit();
		assertTrue(BitmapLoader.loadCroppedBitmap(RuntimeEnvironment.getApplication(), 300).getWidth() >= 288);
	}

	@Test
	public void unreadableUriGivesToastAndPicker() {
		// The file does not exist, so the load fails after setup.
		ACrop a = start(Uri.fromFile(new File("/none/missing.jpg")).toString());
		TestMedia.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(a.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivity().getAction());
		// No image view is added when the load fails.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.crop_image_layout)).getChildCount());
	}

	@Test
	public void noStoredUriOpensPickerAndLoadsThePick() throws Exception {
		ACrop a = start(null);
		// With no stored URI, the activity asks for a picture through a request for result.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		Uri uri = wide("picked.jpg");
		// Delivering the pick as the activity's result makes it load that URI and store it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(300, layout(a, R.id.crop_image_layout).getChildAt(0).getWidth());
		assertEquals(uri.toString(), sp.getString("set_img_uri", null));
	}
}
