/*
 * Shows a photo with two layers stacked on top of it, made from a half-size copy by the native
 * nativeBlur call at two radii. The user paints strokes that clear or restore parts of those
 * layers, with undo, redo, pan and zoom. setImage loads and sizes the source and fills the layers,
 * keeping saved copies of them. initImageLayout then fits the image to the stored view size and
 * creates the overlay bitmap that strokes are drawn into. onTouch maps touches to image
 * coordinates through PointMapper, and on lift the overlay acts as a mask for applyColorMask or
 * blendByColor. The strokes list and undoCount drive replayStrokes and reapplyStroke, and
 * commitStrokes passes the tapped center to nativeSetCenter and clears the history.
 */
package dallatia.photo.android.app.addquick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The constructor registers the view as its own OnTouchListener, so single-pointer input reaches
 * onTouch below.
 */
public class GraffitiView extends View implements View.OnTouchListener {

	static {
		// Loads the library behind nativeBlur and nativeSetCenter when the class loads, before
		// either can be called.
		System.loadLibrary("DallaTia");
	}

	private Context context;

	/**
	 * Sizes read from preferences in the constructor; viewWidth and viewHeight bound the fitted
	 * scale, and displayWidth and displayHeight become the fitted image size used by onMeasure and
	 * getSaveImg.
	 */
	private float viewWidth;
	private float viewHeight;
	private float displayWidth;
	private float displayHeight;
	private float imageWidth;
	private float imageHeight;

	private float storedHeight;

    /**
     * Pan state for touchMoveMode; dragOffsetX holds offsetX minus the finger's down position, so
     * a move adds only the finger's travel.
     */
    private float lastTouchX;
    private float lastTouchY;
    private float dragStartX;
    private float dragStartY;
    private float dragOffsetX;
    private float dragOffsetY;

	/**
	 * Current view transform: offsets are applied as the final translation in updateMatrices, and
	 * scale maps layer pixels to view pixels.
	 */
	private float offsetX = 0, offsetY = 0;
	private float scale = 1;
	private float rotation = 0;

	/**
	 * Snapshot taken in initImageLayout; resetTransform restores it, and getSaveImg and setOffset
	 * divide by savedScale.
	 */
	private float savedOffsetX = 0, savedOffsetY = 0;
	private float savedScale = 1;
	private float savedRotation = 0;

    private float initialRotation;

	float[] anchorPoint;

	/**
	 * Stroke history; the last undoCount entries are undone and are skipped by replayStrokes.
	 */
	private ArrayList<Stroke> strokes;

	/**
	 * Last touch in view pixels; onDraw centers the guide circles here.
	 */
	float touchX, touchY;

	private boolean canDraw = true;
	/**
	 * Bound to overlayBitmap in initImageLayout; every stroke, clear and center circle is drawn
	 * through it.
	 */
	private Canvas strokeCanvas;
	private Paint strokePaint;
	private Path currentPath;
	/**
	 * Pink in normal mode and light blue in recover mode; used for the strokes and the filled
	 * guide.
	 */
	private int paintColor;

	private boolean recoverMode = false;
	private float defaultBaseSize = 50;

	/**
	 * 0 or 2 as set by setRecoverMode; picks the stroke width in drawStroke and how a stroke is
	 * applied on replay.
	 */
	private int pathType = 0;

	private float pathSizeNormal;
	private float pathSizeRecover;
	private float baseBrushSize;

	private float brushSize;

	/**
	 * layerPaint stays opaque, while blendPaint and layerPaintAlt start at alpha 127 and are
	 * changed by setPaintAlpha.
	 */
	private Paint layerPaint;
	private Paint blendPaint;
	private Paint layerPaintAlt;

	private Paint guidePaint;
	private Bitmap blurLayer, savedBlurLayer, scaledBitmap;
	private Bitmap blurLayerAlt, savedBlurLayerAlt;
	/**
	 * Same size as blurLayer; transparent except where the current stroke or center circle was
	 * drawn, which is what the mask functions test.
	 */
	private Bitmap overlayBitmap;

	/**
	 * Swaps blendPaint and layerPaint between the source and the main layer in onDraw and
	 * getSaveImg.
	 */
	private boolean inverted = false;
	/**
	 * onTouch ignores all input while both of these are true.
	 */
	private boolean saving = false;
	private boolean outOfMemory = false;
	private int undoCount = 0;
	private int offsetType = 0;
	/**
	 * offsetRaw shifts the touch point vertically; offsetAmount is the horizontal shift derived
	 * from it by offsetType.
	 */
	private float offsetRaw = 0, offsetAmount = 0;

	/**
	 * Full-size image, twice the size of the layers, so its matrix uses half the scale.
	 */
	private Bitmap sourceBitmap;
	private Matrix layerMatrix, sourceMatrix;

	private boolean touchMoveMode = false;
	/**
	 * Set only while getViewSS renders, so onDraw leaves out the guide circles.
	 */
	private boolean capturing = false;
	/**
	 * Defaults that setImage recomputes from the image size.
	 */
	private int blurRadius = 15, blurRadiusAlt = 7;
	/**
	 * Center in layer pixels; starts at the layer center and moves to the lift point of a tap in
	 * normal mode.
	 */
	private int centerX, centerY;
	/**
	 * One finished stroke: path in layer pixels, mode is pathType at lift, and paint is whatever
	 * strokePaint referenced then. Because drawStroke makes a new Paint on every move, older
	 * strokes keep their own width.
	 */
	class Stroke {
		public int mode;
		public Path path;
		public Paint paint;

		public Stroke(int mode, Path path, Paint paint) {
			this.mode = mode;
			this.path = path;
			this.paint = paint;
		}
	}

    /**
     * width and height are the layer size; mapPoint writes its result into mappedX and mappedY,
     * which callers read right after.
     */
    class PointMapper {

        float width, height;
        float mappedX, mappedY;
        float anchorX, anchorY;

        PointMapper(float width, float height) {
            this.width = width;
            this.height = height;
        }

        // Maps a view point back to image coordinates, undoing rotation and scale.
        void mapPoint(double angle, float touchX, float touchY, float scale) {
            // Pivot is the center of the scaled image, the same point updateMatrices rotates
            // around.
            anchorX = (width * scale) / 2f;
            anchorY = (height * scale) / 2f;

            double translatedX = touchX - anchorX;
            double translatedY = touchY - anchorY;


            // Inverts the view rotation and wraps it into -180..180, e.g. 90 becomes 270 and then
            // -90.
            if (angle != 0) {
                angle = 360 - angle;
            }

            if(angle < -180) {
                angle += 360;
            } else if(angle > 180) {
                angle -= 360;
            }

            // Rotates about the pivot, then divides by scale and rounds. With a 400x300 image,
            // scale 2 and angle 0, view point (200,100) maps to (100,50).
            mappedX = (float)Math.round((translatedX * Math.cos(Math.toRadians(angle)) - translatedY * Math.sin(Math.toRadians(angle)) + anchorX) / scale);
            double rotatedY = translatedX * Math.sin(Math.toRadians(angle)) + translatedY * Math.cos(Math.toRadians(angle));
            mappedY = (float)Math.round((rotatedY + anchorY)/ scale);
        }
    }

    private PointMapper pointMapper;

	// Keeps dest pixels where the mask has the given color and clears the others.
	private Bitmap applyColorMask( Bitmap dest, Bitmap mask, int color){
		// Returns null if either bitmap is null, and the mask itself when sizes differ.
		if (dest != null && mask != null){
			int w = dest.getWidth();
			int h = dest.getHeight();
			Bitmap result = null;
			if (w != mask.getWidth() || h != mask.getHeight()) {
				return mask;
			}

			int[] destPixels = new int[w * h];
			int[] maskPixels = new int[w * h];
			int[] resultPixels= new int[w * h];
			dest.getPixels(destPixels, 0, w, 0, 0, w, h);
			mask.getPixels(maskPixels, 0, w, 0, 0, w, h);

			for (int i = 0; i < destPixels.length;i++){
				int m = maskPixels[i];
				int value;
				// The color is compared as an exact ARGB int; callers pass transparent 0, so any
				// painted overlay pixel clears the layer pixel whatever its alpha.
				if (m == color) {
					value = destPixels[i];
				} else {
					value = 0;
				}
				resultPixels[i] = value;
			}
			// Returns a new bitmap; callers replace their reference with it.
			result = Bitmap.createBitmap(resultPixels, w, h, Config.ARGB_8888);
			return result;
		}
		else {
			return null;
		}
	}

	// Takes cb pixels where the mask has the given color and ctx pixels elsewhere.
	private Bitmap blendByColor( Bitmap current, Bitmap saved, Bitmap mask, int color){
		// Same null and size rules as applyColorMask. saved is read with current's size, so
		// it must have the same size.
		if (current != null && mask != null){

			int w = current.getWidth();
			int h = current.getHeight();
			Bitmap result = null;

			if (w != mask.getWidth() || h != mask.getHeight()) {
				return mask;
			}

			int[] currentPixels = new int[w * h];
			int[] savedPixels = new int[w * h];
			int[] maskPixels = new int[w * h];
			int[] resultPixels = new int[w * h];
			current.getPixels(currentPixels, 0, w, 0, 0, w, h);
			mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
			saved.getPixels(savedPixels, 0, w, 0, 0, w, h);

			for (int i = 0; i < maskPixels.length;i++){
				int m = maskPixels[i];
				int value;
				// With color 0, untouched overlay pixels keep the current layer and painted pixels
				// revert to the saved layer.
				if (m == color) {
					value = currentPixels[i];
				} else {
					value = savedPixels[i];
				}
				resultPixels[i] = value;
			}
			result = Bitmap.createBitmap(resultPixels, w, h, Config.ARGB_8888);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Skips null and already-recycled bitmaps, but requests a collection on every call.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null &&  ! bitmap.isRecycled()) {
			bitmap.recycle();
		}
		System.gc();
	}

	private void drawStroke(final Canvas canvas, final Path path) {

		// A new Paint each call, so the Stroke objects already stored keep their own paint.
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setStrokeJoin(Join.ROUND);

		switch (pathType) {
		case 0:

			// Divided by scale because the overlay is drawn through layerMatrix: pathSizeNormal 80
			// at scale 2 gives 40 layer pixels, which show as 80 view pixels.
			strokePaint.setStrokeWidth(pathSizeNormal / scale);
			break;
		case 2:

			strokePaint.setStrokeWidth(pathSizeRecover / scale);
			break;
		}

		strokePaint.setColor(paintColor);
		// The whole path is redrawn on each move, and SRC replaces pixels instead of blending
		// them, so overlapping segments stay at alpha 77 and do not build up.
		strokePaint.setAlpha(77);
		strokePaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		canvas.drawPath(path, strokePaint);
	}

	private void initPaints() {

		// The matrices, paints and list made here must exist before setImage runs, because
		// initImageLayout uses them.
		paintColor = ContextCompat.getColor(context,R.color.pink);

		layerMatrix = new Matrix();
		sourceMatrix = new Matrix();

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);

		layerPaint = new Paint(Paint.DITHER_FLAG);
		layerPaint.setFilterBitmap(true);

		blendPaint = new Paint(Paint.DITHER_FLAG);
		blendPaint.setAlpha(127);
		blendPaint.setFilterBitmap(true);

		layerPaintAlt = new Paint(Paint.DITHER_FLAG);
		layerPaintAlt.setAlpha(127);
		layerPaintAlt.setFilterBitmap(true);

		strokes = new ArrayList<>();

		// Sizes are still 0 here, so brushSize stays 0 until initImageLayout sets the sizes and
		// calls this again.
		setCircleSize(pathType);

		guidePaint = new Paint();
		guidePaint.setColor(Color.WHITE);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setAlpha(255);
		guidePaint.setAntiAlias(true);

	}

	private void refreshLayers() {

		// Default Paint color is opaque black, so the circle pixels never equal transparent 0 and
		// are cleared from both layers.
		Paint mask = new Paint();
		mask.setAntiAlias(true);
		mask.setStyle(Style.FILL);

		overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		// Needs strokeCanvas and overlayBitmap from initImageLayout; the circle stays in the
		// overlay until the next clear.
		strokeCanvas.drawCircle(centerX, centerY, blurRadius, mask);

        blurLayer = applyColorMask(blurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
        blurLayerAlt = applyColorMask(blurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
	}

	private void replayStrokes() {


		// With every stroke undone, the layers are rebuilt from the saved copies plus the center
		// circle only.
		if (undoCount == strokes.size()) {

			overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));

			recycleBitmap(blurLayer);
			blurLayer = savedBlurLayer.copy(savedBlurLayer.getConfig(), true);

			blurLayerAlt = savedBlurLayerAlt.copy(savedBlurLayerAlt.getConfig(), true);

			refreshLayers();
		}
		else {
			// Replays the active strokes from a fresh copy, e.g. 3 strokes with undoCount 1
			// replays indices 0 and 1. The center circle is cut first, as after a commit.
			for (int i = 0; i < strokes.size() - undoCount; i++) {
				if (i == 0) {
					recycleBitmap(blurLayer);
					recycleBitmap(blurLayerAlt);
					blurLayer = savedBlurLayer.copy(savedBlurLayer.getConfig(), true);
					blurLayerAlt = savedBlurLayerAlt.copy(savedBlurLayerAlt.getConfig(), true);

					refreshLayers();
				}
				// Each stroke is drawn alone on a cleared overlay, so the mask holds only that
				// stroke.
				overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));

				Stroke s = strokes.get(i);
				strokeCanvas.drawPath(s.path, s.paint);

				// Mode 0 restores painted pixels from the saved layers, and mode 2 clears them.
				switch (s.mode)	{
					case 0:
                        blurLayer = blendByColor(blurLayer, savedBlurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
                        blurLayerAlt = blendByColor(blurLayerAlt, savedBlurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
						break;
					case 2:

                        blurLayer = applyColorMask(blurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
                        blurLayerAlt = applyColorMask(blurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
						break;
				}
			}
		}
	}

	/**
	 * Applies only the stroke that redo has just made visible again. After the decrement it sits
	 * at index size - undoCount - 1, and it is drawn over the current layers instead of rebuilding
	 * them.
	 */
	private void reapplyStroke() {

		Stroke s = strokes.get(strokes.size() - undoCount - 1);

		// Clearing first keeps earlier strokes and the center circle out of this mask.
		overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		strokeCanvas.drawPath(s.path, s.paint);
		switch (s.mode) {
			case 0:
				blurLayer = blendByColor(blurLayer, savedBlurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
				blurLayerAlt = blendByColor(blurLayerAlt, savedBlurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
				break;
			case 2:
				blurLayer = applyColorMask(blurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
				blurLayerAlt = applyColorMask(blurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
				break;
		}
	}

	private void updateMatrices() {

		if (layerMatrix != null) {
			// The pre operations give translate after rotate after scale. At scale 0.5, rotation 0
			// and offset (10,20), layer pixel (100,100) lands at (60,70).
			layerMatrix.reset();
			layerMatrix.preRotate(rotation, (imageWidth * scale) / 2.0f, (imageHeight * scale) / 2.0f);
			layerMatrix.preScale(scale, scale);
			layerMatrix.postTranslate(offsetX, offsetY);
		}

		if (sourceMatrix != null) {
			// sourceBitmap is twice the blur layers' size, so it is drawn at half the scale.
			// imageWidth * 2 * sourceScale equals imageWidth * scale, so both matrices share one pivot.
			float sourceScale = scale/2;

			sourceMatrix.reset();
			sourceMatrix.preRotate(rotation, (imageWidth * 2 * sourceScale) / 2.0f, (imageHeight * 2 * sourceScale) / 2.0f);
			sourceMatrix.preScale(sourceScale, sourceScale);
			sourceMatrix.postTranslate(offsetX, offsetY);
		}

	}

	private void initImageLayout() {

		// Needs blurLayer from setImage; imageWidth is reset here to the layer size.
		imageWidth = blurLayer.getWidth();
		imageHeight = blurLayer.getHeight();

        pointMapper = new PointMapper(imageWidth, imageHeight);


		rotation = 0;

		// Fits the whole image: a 1500x1000 layer in a 1080x1500 view gives min(0.72, 1.5) = 0.72,
		// a 1080x720 display.
		scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

		displayWidth = imageWidth * scale;
		displayHeight = imageHeight * scale;

		// displayWidth was just set to imageWidth * scale, so both offsets evaluate to 0 and the
		// image starts at the view's top-left.
		offsetX = (displayWidth - (imageWidth * scale)) / 2;
		offsetY = (displayHeight - (imageHeight * scale)) / 2;

		savedRotation = rotation;
		savedScale = scale;
		savedOffsetX = offsetX;
		savedOffsetY = offsetY;

		if (FlavorUtils.isPhotoFlavor(context) == false) {

			offsetX = (displayWidth - (imageWidth * scale)) / 2;
			offsetY = (displayHeight - (imageHeight * scale)) / 2;
		}

		updateMatrices();

        baseBrushSize = defaultBaseSize / scale;

        // The value kept is a fifth of the larger stored view side, e.g. 1500 / 5 = 300, and both
        // sizes below start at half of it.
        baseBrushSize = (viewWidth > viewHeight ? viewWidth: viewHeight) / 5;

		pathSizeNormal = baseBrushSize / 100 * 50;
		pathSizeRecover = baseBrushSize / 100 * 50;

		setCircleSize(pathType);

		recycleBitmap(overlayBitmap);

		try {
			// The overlay must match the layers pixel for pixel, or the mask functions return the
			// mask instead of a layer.
			overlayBitmap = Bitmap.createBitmap(blurLayer.getWidth(), blurLayer.getHeight(), Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			outOfMemory = true;
		}

        strokeCanvas = null;
		strokeCanvas = new Canvas(overlayBitmap);
		strokeCanvas.drawColor(Color.argb(0, 0, 0, 0));

		refreshLayers();

		// The guide starts at the image center in view pixels, since the offsets are 0 here.
		touchX = (imageWidth * scale / 2f);
		touchY = (imageHeight * scale / 2f);

		invalidate();

	}

	private void setImage(Uri uri) {
		float maxImageSize;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )   {

			maxImageSize = 1600;
		} else {
			maxImageSize = 3000;
		}

		int maxTexArea;

		// 30% of the memory class in bytes: 256 MB gives 268435456 / 100 * 30 = 80530620 with
		// integer division.
		maxTexArea = (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024) / 100 * 30;

		// Shrink the size limit until an ARGB image of that size fits into 30% of the memory class.
		while (maxImageSize * maxImageSize * 4 * 8 > maxTexArea) {
			// With that budget, 3000 shrinks by 0.9 per step until size * size * 32 fits, ending
			// near 1434.9.
			maxImageSize *= 0.9f;
		}

		System.gc();
		

		initialRotation = rotation;

		if (anchorPoint != null) {
			anchorPoint = null;
		}

		anchorPoint = new float[] {0,0};

		// The context must be an AEdit, or these casts throw.
		if (((AEdit)context).fromCrop)  {
			sourceBitmap = BitmapLoader.loadCroppedBitmap(context, maxImageSize);
		} else {
			sourceBitmap = BitmapLoader.loadScaledFromUri(context, uri, maxImageSize);
		}

		// On failure the host is told and no layers are created, so onDraw draws nothing.
		if (sourceBitmap == null) {

			((AEdit) context).onImageLoadFailed();
		}
		else {

			float width = sourceBitmap.getWidth();
			float height = sourceBitmap.getHeight();

			// Reuses maxImageSize as a minimum: 640 before Honeycomb, otherwise at most 740.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (maxImageSize > 640) {
					maxImageSize = 640;
				}

			} else if (maxImageSize > 740) {

				maxImageSize = 740;

			}
			if (Math.max(width, height) < maxImageSize) {

				// Takes the larger ratio so the shorter side reaches the minimum: 500x300 with 740
				// gives factor 2.467 and about 1233x740.
				float factor = Math.max(maxImageSize / Math.max(width, height),
						maxImageSize / Math.min(width, height));
				width *= factor;
				height *= factor;
				sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) width, (int) height, true);

			}
			if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}

			// The layers are half the source size, e.g. 1233x740 gives 616x370 after the int
			// casts.
			imageWidth = sourceBitmap.getWidth() / 2f;
			imageHeight = sourceBitmap.getHeight() / 2f;

			try {
				scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) imageWidth, (int) imageHeight, true);
				blurLayer = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
				blurLayerAlt = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Config.ARGB_8888);
				if (scaledBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
					scaledBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
				}


				centerX = ((int) imageWidth) / 2;
				centerY = ((int) imageHeight) / 2;

				// 4% of the longer side, at least 15 and at most 50: 616 gives 24 and then alt 12.
				blurRadius = Math.max(15, (int) (Math.max(imageWidth, imageHeight) / 100 * 4));

				if (blurRadius > 50) {
					blurRadius = 50;
				}
				blurRadiusAlt = blurRadius / 2;

				// For 616x370, alt 12 is below 370, so alt becomes 370 / 4 = 92 and blurRadius
				// doubles to 48.
				if (blurRadiusAlt < Math.min(imageWidth, imageHeight)) {
					blurRadiusAlt = ((int) Math.min(imageWidth, imageHeight)) / 4;
					blurRadius *= 2;
				}
			} catch (OutOfMemoryError e) {
				e.getStackTrace();
			} catch (Error e) {
				e.getStackTrace();
			}

			// Each layer is filled from scaledBitmap with its own radius; the saved copies below
			// become the baseline for undo and for blendByColor.
			nativeBlur(scaledBitmap, blurLayer, blurRadius, 0);

			nativeBlur(scaledBitmap, blurLayerAlt, blurRadiusAlt, 0);

			savedBlurLayer = blurLayer.copy(blurLayer.getConfig(), true);

			savedBlurLayerAlt = blurLayerAlt.copy(blurLayer.getConfig(), true);

			initImageLayout();
		}
	}

	private void setPathType(int type) {
		pathType = type;
		setCircleSize(pathType);

	}

	/**
	 * Any type other than 0 uses the recover size; brushSize sets the guide circle size in onDraw.
	 */
	private void setCircleSize(int type) {
		float value = 1;
		if (type == 0) {
			value = pathSizeNormal;
		}
		else {
			value = pathSizeRecover;
		}
		brushSize = value;
	}

	public GraffitiView(Context context, Uri uri) {
		super(context);
		this.context = context;

		Resources resources = context.getResources();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The same stored keys fill both the view and display sizes, falling back to 300 pixels.
		viewWidth = settings.getInt(resources.getString(R.string.set_view_width), 300);
		viewHeight = settings.getInt(resources.getString(R.string.set_view_height), 300);
		displayWidth = settings.getInt(resources.getString(R.string.set_view_width), 300);
		displayHeight = settings.getInt(resources.getString(R.string.set_view_height), 300);
		storedHeight = settings.getInt(resources.getString(R.string.set_view_height), 300);

		// Paints, matrices and the list must exist before setImage lays out the image.
		initPaints();

		setImage(uri);

		setOnTouchListener(this);
	}

	public void commitStrokes() {
		// Passes scaledBitmap, each layer, its radius and the current center to the native call.
		nativeSetCenter(scaledBitmap, blurLayer, blurRadius, centerX, centerY);

		nativeSetCenter(scaledBitmap, blurLayerAlt, blurRadiusAlt, centerX, centerY);

		recycleBitmap(savedBlurLayer);
		recycleBitmap(savedBlurLayerAlt);

		// Copies are taken before refreshLayers cuts the center circle, so the saved baseline has
		// no hole; replayStrokes cuts it again after restoring.
		savedBlurLayer = blurLayer.copy(blurLayer.getConfig(), true);

		savedBlurLayerAlt = blurLayerAlt.copy(blurLayer.getConfig(), true);

		refreshLayers();

		strokes.clear();
		undoCount = 0;
	}


	/**
	 * Returns 21 when this undo leaves no active strokes, 10 when some remain, and 20 when there
	 * was nothing to undo. With two strokes, successive calls give 10, 21, 20.
	 */
	public int undo() {
		if (undoCount < strokes.size()) {
			undoCount++;
			replayStrokes();
			if (undoCount == strokes.size()) {
				return 21;
			}
			else {
				return 10;
			}
		}
		return 20;
	}

	/**
	 * Returns 30 while undone strokes remain, and 40 once none are left or when there was nothing
	 * to redo.
	 */
	public int redo() {
		if (undoCount > 0) {
			undoCount--;
			reapplyStroke();
			if (undoCount == 0) {
				return 40;
			} else
			return 30;
		}
		return 40;
	}

	public int getUndoCount(){
		return undoCount;
	}

	public void resetTransform() {
		rotation = savedRotation;
		scale = savedScale;
		offsetX = savedOffsetX;
		offsetY = savedOffsetY;
		updateMatrices();
		invalidate();
	}

	/**
	 * Drops the bitmaps, paints, canvas and context; methods such as setRecoverMode or stroke
	 * drawing depend on these, so this belongs at the end of the view's life.
	 */
	public void releaseBitmaps() {
		recycleBitmap(overlayBitmap);
		overlayBitmap = null;
		recycleBitmap(sourceBitmap);
		sourceBitmap = null;
		recycleBitmap(scaledBitmap);
		scaledBitmap = null;
		recycleBitmap(savedBlurLayer);
		savedBlurLayer = null;
		recycleBitmap(blurLayer);
		blurLayer = null;
		recycleBitmap(blurLayerAlt);
		blurLayerAlt = null;
		recycleBitmap(savedBlurLayerAlt);
		savedBlurLayerAlt = null;

		strokes.clear();
		strokePaint = null;
		layerPaint = null;
		blendPaint = null;
		layerPaintAlt = null;
		strokeCanvas = null;
		context = null;
	}

	public int getListSize() {
		return strokes.size();

	}
	public float getViewW() {
		return displayWidth;
	}

	public float getViewH() {
		return displayHeight;
	}

	public Bitmap getViewSS() {
		// onDraw checks this flag and leaves out the guide circles in the capture.
		capturing = true;
		invalidate();
		setDrawingCacheEnabled(true);

		Bitmap cache = getDrawingCache();
		if (cache == null) {
			setDrawingCacheEnabled(false);
			capturing = false;
			return null;
		}
		// Copies the cache before disabling it, because disabling the drawing cache destroys that
		// bitmap.
		Bitmap ss = Bitmap.createBitmap(cache);
		setDrawingCacheEnabled(false);
		capturing = false;

		return ss;
	}

	public Bitmap getSaveImg() {
		Bitmap cache;
		try {
			// Output is the full source size: displayWidth / (savedScale / 2) = 2 * imageWidth,
			// e.g. 616 gives 1232.
			float ratio = savedScale/2f ;

			cache = Bitmap.createBitmap( Math.round( displayWidth/ratio),
					Math.round( displayHeight/ratio),
					Config.ARGB_8888);
			Canvas canvas = new Canvas(cache);
			Matrix saveLayerMatrix = new Matrix();
			// At the initial scale, layerScale is 2 and sourceScale is 1, so the half-size layers
			// and the full source line up at full resolution.
			float layerScale = scale/ratio;
			saveLayerMatrix.preRotate(rotation, (imageWidth * layerScale) / 2.0f, (imageHeight * layerScale) / 2.0f);
			saveLayerMatrix.preScale(layerScale, layerScale);
			saveLayerMatrix.postTranslate(offsetX/ratio, offsetY/ratio);
			Matrix saveSourceMatrix = new Matrix();
			float sourceScale = scale/2f/ratio;
			// The source uses the layers' pivot, since imageWidth * layerScale equals 2 *
			// imageWidth * sourceScale.
			saveSourceMatrix.preRotate(rotation, (imageWidth * layerScale) / 2.0f, (imageHeight * layerScale) / 2.0f);
			saveSourceMatrix.preScale(sourceScale, sourceScale);
			saveSourceMatrix.postTranslate(offsetX/(ratio/1.0f), offsetY/(ratio/1.0f));

			if (inverted) {
				canvas.drawBitmap(sourceBitmap, saveSourceMatrix, blendPaint);
                canvas.drawBitmap(blurLayerAlt, saveLayerMatrix, layerPaintAlt);
                canvas.drawBitmap(blurLayer, saveLayerMatrix, layerPaint);

			}
			else {
				canvas.drawBitmap(sourceBitmap, saveSourceMatrix, layerPaint);
                canvas.drawBitmap(blurLayerAlt, saveLayerMatrix, layerPaintAlt);
                canvas.drawBitmap(blurLayer, saveLayerMatrix, blendPaint);
			}

		} catch (OutOfMemoryError e) {
			cache = getViewSS();
		}

		return cache;
	}

	/**
	 * Both are implemented in the library loaded by the static block; setImage calls nativeBlur
	 * and commitStrokes calls nativeSetCenter.
	 */
	public native void nativeBlur(Bitmap src, Bitmap dest, int radius, int h);

	public native void nativeSetCenter(Bitmap src, Bitmap dest, int radius, int x, int y);

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			if (blurLayer != null && sourceBitmap != null) {

                // Draw order is source, then alternate layer, then main layer; inverted only swaps
                // the paints of the source and the main layer.
                if (inverted) {
					canvas.drawBitmap(sourceBitmap, sourceMatrix, blendPaint);
                    canvas.drawBitmap(blurLayerAlt, layerMatrix, layerPaintAlt);
                    canvas.drawBitmap(blurLayer, layerMatrix, layerPaint);
				}
				else {
					canvas.drawBitmap(sourceBitmap, sourceMatrix, layerPaint);
                    canvas.drawBitmap(blurLayerAlt, layerMatrix, layerPaintAlt);
                    canvas.drawBitmap(blurLayer, layerMatrix, blendPaint);
				}
			}

			// The stroke overlay is shown only while a finger is down, through the same matrix as
			// the layers.
			if (overlayBitmap != null && strokeVisible) {
				canvas.drawBitmap(overlayBitmap, layerMatrix, null);
			}
		} catch ( Exception e ) {
		}

		if (capturing == false &&  touchMoveMode == false) {

			// In recover mode the filled guide has radius brushSize / 2, so it matches the stroke
			// width. It is offset by the same shifts onTouch subtracts before mapping, so it marks
			// where the stroke lands.
			if (guideVisible && pathType == 2) {
				guidePaint.setColor(paintColor);
				guidePaint.setStyle(Paint.Style.FILL_AND_STROKE);
				guidePaint.setAlpha(80);
				canvas.drawCircle(touchX - offsetAmount, touchY - offsetRaw,brushSize / 2, guidePaint);
			}
			else {

				if (strokeVisible) {
				guidePaint.setColor(Color.WHITE);
				guidePaint.setStyle(Paint.Style.STROKE);
				guidePaint.setStyle(Paint.Style.FILL_AND_STROKE);
				guidePaint.setAlpha(80);
				guidePaint.setStrokeWidth(2);
				canvas.drawCircle(touchX - offsetAmount, touchY - offsetRaw,brushSize, guidePaint);
				canvas.drawCircle(touchX - offsetAmount, touchY - offsetRaw,brushSize / 2, guidePaint);

				}
			}

		}

		super.onDraw(canvas);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the measure specs and sizes the view to the fitted image.
		setMeasuredDimension((int) displayWidth, (int) displayHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Multi-pointer events fall through to false below and are ignored.
		if (saving && outOfMemory) {
			return false;
		}

		int pointerCount = event.getPointerCount();

		if (pointerCount == 1) {

			int action = event.getAction();

			if (touchMoveMode) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();

				switch (action) {

                    // Returning true on down keeps the rest of the gesture coming to this
                    // listener; every other path returns false.
                    case MotionEvent.ACTION_DOWN:
                        canDraw = true;
                        dragStartX = event.getX();
                        dragStartY = event.getY();
                        dragOffsetX = offsetX - dragStartX;
                        dragOffsetY = offsetY - dragStartY;

                        return true;
                    case MotionEvent.ACTION_UP:
                        if (canDraw) {
                            dragStartX = event.getX()-offsetX;
                            dragStartY = event.getY()-offsetY;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (canDraw) {
                            // The result is offset = finger position + (offset at down - down
                            // position): down at 100 with offset 0, then move to 130, gives offset
                            // 30.
                            float dx = dragStartX - lastTouchX;
                            float dy = dragStartY - lastTouchY;
                            offsetX = dragStartX - dx + dragOffsetX;
                            offsetY = dragStartY - dy + dragOffsetY;

                            updateMatrices();
                            invalidate();
                        }
                        break;
					case MotionEvent.ACTION_CANCEL:
						break;
				}
			} else {

                touchX = event.getX();
                touchY = event.getY();

				if (recoverMode) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:

						guideVisible = true;
						canDraw = true;
						strokeVisible = true;
						currentPath = new Path();
						// Each stroke starts on a fully cleared overlay, so its mask holds only
						// that stroke.
						strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

						// Removes the pan offset and the guide shift before mapping, so the path
						// is in layer pixels.
						pointMapper.mapPoint(rotation, touchX - offsetX - offsetAmount, touchY - offsetY - offsetRaw, scale);
						currentPath.moveTo((int)pointMapper.mappedX, (int)pointMapper.mappedY);

						return true;
					case MotionEvent.ACTION_UP:

						strokeVisible = false;
						guideVisible = false;
						if (canDraw) {

							pointMapper.mapPoint(rotation, touchX - offsetX - offsetAmount, touchY - offsetY - offsetRaw, scale);
							currentPath.lineTo((int)pointMapper.mappedX, (int)pointMapper.mappedY);



							// A new stroke drops the undone ones, e.g. 5 strokes with undoCount 2
							// are cut to 3, so redo has nothing left.
							if (undoCount != 0) {

								int size = strokes.size();
								while ( strokes.size()  > size-undoCount) {
									if (strokes.size() != 0) {
										strokes.remove(strokes.size() - 1);
									} else {
										break;
									}
								}
								undoCount = 0;
							}
							strokes.add(new Stroke(pathType, currentPath, strokePaint));
							((AEdit) context).setHistoryEmpty(false);
							try {
								if (recoverMode == true) {
									blurLayer = applyColorMask(blurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
									blurLayerAlt = applyColorMask(blurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
								}
								else {
									blurLayer = blendByColor(blurLayer, savedBlurLayer, overlayBitmap, Color.argb(0, 0, 0, 0));
									blurLayerAlt = blendByColor(blurLayerAlt, savedBlurLayerAlt, overlayBitmap, Color.argb(0, 0, 0, 0));
								}
							} catch (OutOfMemoryError e) {
								outOfMemory = true;
							}
							invalidate();
					    } else {
							currentPath.reset();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (canDraw) {
							pointMapper.mapPoint(rotation, touchX - offsetX - offsetAmount, touchY - offsetY - offsetRaw, scale);
							currentPath.lineTo(pointMapper.mappedX, pointMapper.mappedY);

							// Redraws the whole path so far into the overlay with the current
							// mode's width.
							drawStroke(strokeCanvas, currentPath);

						}
						invalidate();
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					}
			} else {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							canDraw = true;
							strokeVisible = true;

							// A tap in normal mode draws no path and only clears the overlay and
							// shows the guide.
							strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

							return true;
						case MotionEvent.ACTION_UP:
							strokeVisible = false;
							if (canDraw) {

								pointMapper.mapPoint(rotation, touchX - offsetX - offsetAmount, touchY - offsetY - offsetRaw, scale);
								// Stores the lift point in layer pixels; it takes effect when
								// commitStrokes or refreshLayers next runs.
								centerX = (int)pointMapper.mappedX;
								centerY = (int)pointMapper.mappedY;

								((AEdit)context).clearDrawing();

							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (canDraw) {
								pointMapper.mapPoint(rotation, touchX - offsetX - offsetAmount, touchY - offsetY - offsetRaw, scale);
							}
							invalidate();

							break;
						case MotionEvent.ACTION_CANCEL:
							break;
					}
				}
			}
		}
		return false;
	}

	public void setInvert(boolean invert) {
		inverted = invert;
		invalidate();
	}

	public void setMoveZoom(float zoom) {
		float prevWidth = imageWidth * scale;
		float prevHeight = imageHeight * scale;

		// Grows the image by zoom and moves the offsets back by half the growth, so its center
		// stays put. At 600x400 and scale 1, zoom 1.5 shifts the offsets by -150 and -100.
		scale *= zoom;

		float widthDiff = (imageWidth * scale) - prevWidth;
		float heightDiff = (imageHeight * scale) - prevHeight;

		offsetX -= widthDiff / 2;
		offsetY -= heightDiff / 2;

		updateMatrices();
		invalidate();
	}

	public void setOffset(int value) {

		// Converted to layer units: 60 at savedScale 0.72 gives about 83.3. The vertical shift
		// always uses it, and offsetType decides the horizontal shift.
		offsetRaw = (float)value/ savedScale ;

		switch (offsetType) {
			case 0:
				offsetAmount = 0;
				break;
			case 1:
				offsetAmount = offsetRaw;
				break;
			default:
				offsetAmount = offsetRaw * -1;
				break;
		}
		invalidate();
	}

	public void setOffsetType(int type) {
		offsetType = type;
		// Same rule as setOffset, re-derived from the last raw value: 0 gives none, 1 the same,
		// anything else the negated shift.
		switch (offsetType) {
			case 0:
				offsetAmount = 0;
				break;
			case 1:
				offsetAmount = offsetRaw;
				break;
			default:
				offsetAmount = offsetRaw * -1;
				break;
		}
		invalidate();
	}

	public void setPaintAlpha(int alpha) {
		// The alternate layer takes the alpha directly, and blendPaint is capped at 127: 200 gives
		// 200 and 127, and 90 gives 90 for both.
		layerPaintAlt.setAlpha(alpha);

		if (alpha < 127) {
			blendPaint.setAlpha(alpha);
		} else  {
			blendPaint.setAlpha(127);
		}

		invalidate();
	}

	public void setPathSizeE(float value) {
		// A percentage of baseBrushSize, e.g. 50 of 300 gives 150, while setPathSizeM below takes
		// its value as is.
		pathSizeRecover = (baseBrushSize / 100) * value;
		setCircleSize(pathType);
		invalidate();
	}

	public void setPathSizeM(float value) {
		pathSizeNormal = value;
		setCircleSize(pathType);
		invalidate();
	}


	public void setRecoverMode(int mode) {
		// 0 is normal painting and 2 is recover painting; other values change neither the color
		// nor the mode but still become pathType.
		switch (mode) {
			case 0:
				paintColor = ContextCompat.getColor(context,R.color.pink);

				recoverMode = false;
				break;
			case 2:
				paintColor = ContextCompat.getColor(context,R.color.liteblue);

				recoverMode = true;
				break;
		}

		setPathType(mode);
		invalidate();
	}

	public void setSaveTime(boolean isSaving) {
		saving = isSaving;
	}

	public void setTouchMove(boolean mode) {
		touchMoveMode = mode;
	}

	public void setViewGuide(boolean visible) {
		guideVisible = visible;
	}

	/**
	 * True from down to up in the drawing modes; it controls the overlay and the white guide in
	 * onDraw.
	 */
	private boolean strokeVisible;
	/**
	 * Controls the filled recover-mode guide; touch handling and setViewGuide both set it.
	 */
	private boolean guideVisible = true;
}
