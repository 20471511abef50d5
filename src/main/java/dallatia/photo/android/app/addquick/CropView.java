/*
 * Fits the chosen picture into the stored view area and keeps a crop frame in display coordinates,
 * which touches move or resize and setCropAspect resets. The constructor loads the bitmap, derives
 * dispW and dispH, and starts with a free frame over the whole picture; onMeasure sizes the view
 * to exactly that display size. applyCrop maps the frame back to file pixels, using the original
 * size and orientation stored in preferences, and writes the result there. release recycles the
 * bitmap, after which applyCrop returns -1.
 */
package dallatia.photo.android.app.addquick;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the selected picture fitted into the view area with a crop frame that a drag moves
 * (inside) or resizes (at a corner), kept inside the picture and to the chosen aspect.
 */
public class CropView extends View {
	private Bitmap bitmap;
	// Size of the picture on screen and its scale from the loaded bitmap
	private float dispW, dispH, scale;
	private final RectF frame = new RectF();
	// Width to height of the frame, 0 when free
	private float aspect;
	private final float handle;
	private final Paint shade = new Paint(), line = new Paint(), pic = new Paint(Paint.FILTER_BITMAP_FLAG);
	// Touch state: 0 none, 1 move, 2 resize around the anchor (ax, ay) towards (sx, sy)
	private int dragMode;
	private float lastX, lastY, ax, ay, sx, sy;

	public CropView(ACrop activity, Uri uri) {
		super(activity);
		Resources res = activity.getResources();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		float viewW = sp.getInt(res.getString(R.string.set_view_width), 300);
		float viewH = sp.getInt(res.getString(R.string.set_view_height), 300);
		// This is the radius for grabbing a corner and also the smallest side a resize allows: 24
		// dp in pixels.
		handle = 24 * res.getDisplayMetrics().density;
		shade.setColor(Color.argb(128, 0, 0, 0));
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(handle / 12);

		// A fitted picture's shorter side never exceeds the area's shorter side
		bitmap = BitmapLoader.loadScaledFromUri(activity, uri, Math.min(viewW, viewH));
		if (bitmap == null) {
			// On failure dispW and dispH stay 0, so the view measures 0 by 0 and applyCrop returns
			// -1.
			activity.onImageLoadFailed();
			return;
		}
		// For example, a 1200x900 bitmap in a 1080x1500 area gives scale min(0.9, 1.67) = 0.9 and
		// a 1080x810 display.
		scale = Math.min(viewW / bitmap.getWidth(), viewH / bitmap.getHeight());
		dispW = bitmap.getWidth() * scale;
		dispH = bitmap.getHeight() * scale;
		setCropAspect(0);
	}

	/**
	 * 0 free, 1 the picture's aspect, else the ratio the digits name (43 is 4:3, 169 16:9, 916
	 * 9:16). The frame becomes the largest of that ratio, centred.
	 */
	public void setCropAspect(int code) {
		// 916 needs its own branch because the digit rule would read it as 91:6; 43 gives 4/3 and
		// 169 gives 16/9.
		aspect = code == 0 ? 0 : code == 1 ? dispW / dispH : code == 916 ? 9f / 16 : (code / 10) / (float) (code % 10);
		float w = dispW, h = dispH;
		if (aspect > 0) {
			// For example, a 300x300 display at 4:3 is narrower than the ratio, so h becomes 225
			// and the frame is 0, 37.5, 300, 262.5.
			if (w / h > aspect) {
				w = h * aspect;
			} else {
				h = w / aspect;
			}
		}
		frame.set((dispW - w) / 2, (dispH - h) / 2, (dispW + w) / 2, (dispH + h) / 2);
		invalidate();
	}

	/**
	 * Stores the frame in pixels of the unrotated file for BitmapLoader.loadCroppedBitmap.
	 * Returns -1 when there is nothing to crop.
	 */
	public int applyCrop() {
		if (bitmap == null) {
			return -1;
		}
		Resources res = getResources();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		int fileW = sp.getInt(res.getString(R.string.set_original_width), 0);
		int fileH = sp.getInt(res.getString(R.string.set_original_height), 0);
		int orientation = sp.getInt(res.getString(R.string.set_original_orientation), 0);
		boolean turned = orientation == 90 || orientation == 270;
		// Display to pixels of the rotated file
		float kx = (turned ? fileH : fileW) / dispW;
		// For example, a 400x300 file turned 90 degrees shows as 150x200, so kx is 300/150 and ky
		// is 400/200, both 2.
		float ky = (turned ? fileW : fileH) / dispH;
		float l = frame.left * kx, t = frame.top * ky, r = frame.right * kx, b = frame.bottom * ky;
		RectF f;
		// Each branch turns the rotated rectangle back into unrotated file pixels. At 90 degrees
		// with fileH 300, the rotated rectangle 20, 40, 120, 160 becomes 40, 180, 160, 280, with
		// its width and height swapped.
		if (orientation == 90) {
			f = new RectF(t, fileH - r, b, fileH - l);
		} else if (orientation == 180) {
			f = new RectF(fileW - r, fileH - b, fileW - l, fileH - t);
		} else if (orientation == 270) {
			f = new RectF(fileW - b, l, fileW - t, r);
		} else {
			f = new RectF(l, t, r, b);
		}
		int left = Math.round(f.left), top = Math.round(f.top);
		int width = Math.round(f.right) - left, height = Math.round(f.bottom) - top;
		// A frame that rounds to less than one file pixel on either side stores nothing.
		if (width < 1 || height < 1) {
			return -1;
		}
		sp.edit().putInt(res.getString(R.string.set_cropped_left), left)
				.putInt(res.getString(R.string.set_cropped_top), top)
				.putInt(res.getString(R.string.set_cropped_width), width)
				.putInt(res.getString(R.string.set_cropped_height), height).apply();
		return 0;
	}

	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.round(dispW), Math.round(dispH));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, new RectF(0, 0, dispW, dispH), pic);
		canvas.drawRect(0, 0, dispW, frame.top, shade);
		canvas.drawRect(0, frame.bottom, dispW, dispH, shade);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
		canvas.drawRect(frame.right, frame.top, dispW, frame.bottom, shade);
		canvas.drawRect(frame, line);
		for (int i = 0; i < 4; i++) {
			canvas.drawCircle(i % 2 == 0 ? frame.left : frame.right, i < 2 ? frame.top : frame.bottom, handle / 4, line);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch inside the frame moves it and one outside does nothing, but the corner
				// check below wins, even for a corner touched from just outside the frame.
				dragMode = frame.contains(x, y) ? 1 : 0;
				for (int i = 0; i < 4; i++) {
					float cx = i % 2 == 0 ? frame.left : frame.right, cy = i < 2 ? frame.top : frame.bottom;
					if (Math.hypot(x - cx, y - cy) < handle) {
						// The opposite corner stays put
						dragMode = 2;
						// sx and sy give the direction from the anchor to the dragged corner: -1
						// for left or top, 1 for right or bottom.
						sx = i % 2 == 0 ? -1 : 1;
						sy = i < 2 ? -1 : 1;
						ax = i % 2 == 0 ? frame.right : frame.left;
						ay = i < 2 ? frame.bottom : frame.top;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragMode == 1) {
					// Each delta is clamped so the frame stops at the picture's edges; for
					// example, a frame at left 10 dragged 30 to the left moves only 10.
					frame.offset(Math.max(-frame.left, Math.min(x - lastX, dispW - frame.right)),
							Math.max(-frame.top, Math.min(y - lastY, dispH - frame.bottom)));
				} else if (dragMode == 2) {
					// Each side is at least handle, so the frame can't collapse or turn inside out
					// when the finger crosses the anchor.
					float w = Math.max((x - ax) * sx, handle), h = Math.max((y - ay) * sy, handle);
					// Room from the anchor to the picture's edge
					float mw = sx > 0 ? dispW - ax : ax, mh = sy > 0 ? dispH - ay : ay;
					if (aspect > 0) {
						// Either axis of the drag changes the size
						w = Math.min((w + h * aspect) / 2, Math.min(mw, mh * aspect));
						h = w / aspect;
					} else {
						w = Math.min(w, mw);
						h = Math.min(h, mh);
					}
					frame.set(Math.min(ax, ax + sx * w), Math.min(ay, ay + sy * h), Math.max(ax, ax + sx * w), Math.max(ay, ay + sy * h));
				}
				invalidate();
				break;
			default:
				dragMode = 0;
		}
		// These are stored on every event, so the first move's delta is measured from the down
		// position.
		lastX = x;
		lastY = y;
		// Consuming the down event is what makes the view receive the moves that follow.
		return true;
	}
}
