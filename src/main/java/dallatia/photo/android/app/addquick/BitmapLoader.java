/*
 * Copies a picked image into one private file, decodes it at a size set by a memory step, and
 * later decodes a saved crop of that same file. loadScaledFromUri drives the first path:
 * decodeSampledFromUri copies the Uri's bytes, reads the EXIF rotation and the bounds, and stores
 * the original size in the default shared preferences; it then decodes with a power-of-two sample,
 * and the result is rotated and its rotation stored. loadCroppedBitmap reads those stored values
 * and the set_cropped bounds, decodes only that region of the file, then rotates and scales it.
 * The static fields keep the file, Uri and rotation of the last copy between calls, so the crop
 * path decodes whatever decodeSampledFromUri copied last.
 */
package dallatia.photo.android.app.addquick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Loader for selected image
public class BitmapLoader {
    /**
     * Internal file name that decodeSampledFromUri overwrites and both decode paths read back.
     */
    private static String selectedFileName = "selected.image";

    /**
     * Uri of the last stream copied into the file; isSelectedUri compares against it.
     */
    private static Uri selectedUri;
    private static String selectedPath;

    /**
     * EXIF rotation in degrees of the last copied file, read by loadScaledFromUri right after the
     * copy and reset to 0 when the copy fails.
     */
    private static int selectedRotation;

    // Round to step for similar sizes
    private static float roundToStep(final float value) {
        // Snaps to a multiple of 36, going up when the remainder is under 4% of the value and down
        // otherwise. For example, 1000 has remainder 28 < 40 and gives 1008, while 500 has
        // remainder 32 ≥ 20 and gives 468. An exact multiple moves up a step (504 gives 540), and
        // values below about 36 give 0.
        final int remainder = Math.round(value) % 36;
        final float rounded = Math.round(value);
        if (remainder < 0.04f * rounded) {
            return 36 - remainder + rounded;
        } else {
            return rounded - remainder;
        }
    }

    /**
     * Largest power of two not above the smaller of the two ratios, and at least 1. For example,
     * 4000x3000 into 1344x1008 gives ratios of about 2.98, so the result is 2.
     */
    static int computeInSampleSize(final int rawW, final int rawH, final int reqW, final int reqH) {
        final double wRatio = (double) rawW / reqW;
        final double hRatio = (double) rawH / reqH;
        final double ratio = Math.min(wRatio, hRatio);

        // Find the closest power-of-2 that will contain the ratio value.
        float n = 1.0f;
        while (n * 2 <= ratio) {
            n *= 2;
        }
        return (int) n;
    }

    // Read image's orientation from exif
    @SuppressWarnings("deprecation")
    public static int readExifRotation(final String path) {
        try {
            final ExifInterface exif = new ExifInterface(path);
            if (exif != null) {
                // Only the three plain rotations map to degrees; a missing tag, any other value
                // such as a mirrored one, or an IOException gives 0.
                final int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (rotate != -1) {
                    switch (rotate) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                    }
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Decode the saved crop region of the selected image, rotated and scaled by memory step
    public static Bitmap loadCroppedBitmap(final Context context, final float memoryStep) {
        final float minSide = roundToStep(memoryStep);
        try {
            final Resources resources = context.getResources();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            float rawWidth = preferences.getInt(resources.getString(R.string.set_original_width), 100);
            float rawHeight = preferences.getInt(resources.getString(R.string.set_original_height), 100);
            // A missing orientation reads as 100, which falls into the non-0/180 branches below.
            final int orientation = preferences.getInt(resources.getString(R.string.set_original_orientation), 100);
            // For 90 and 270 the stored sides are swapped. Only their maximum is used later, for
            // the sample cap.
            if (orientation == 90 || orientation == 270) {
                rawWidth = preferences.getInt(resources.getString(R.string.set_original_height), 100);
                rawHeight = preferences.getInt(resources.getString(R.string.set_original_width), 100);
            }
            // The crop is in the coordinates of the unrotated file, because the region decoder
            // reads that file directly.
            final int croppedLeft = preferences.getInt(resources.getString(R.string.set_cropped_left), 0);
            final int croppedTop = preferences.getInt(resources.getString(R.string.set_cropped_top), 0);
            final int croppedWidth = preferences.getInt(resources.getString(R.string.set_cropped_width), 0);
            final int croppedHeight = preferences.getInt(resources.getString(R.string.set_cropped_height), 0);
            final Rect region = new Rect(croppedLeft, croppedTop, croppedLeft + croppedWidth, croppedTop + croppedHeight);

            final float rawWidthCropped = region.width();
            final float rawHeightCropped = region.height();

            // With equal min and max sides the short side becomes minSide and the aspect ratio is
            // kept. For example, a 2000x1000 crop at 1008 gives 2016 here and 1008 below.
            final int dstWidth = computeTargetSize(Math.round(minSide), Math.round(minSide), Math.round(rawWidthCropped), Math.round(rawHeightCropped));
            final int dstHeight = computeTargetSize(Math.round(minSide), Math.round(minSide), Math.round(rawHeightCropped), Math.round(rawWidthCropped));

            final BitmapFactory.Options options = new BitmapFactory.Options();
            final float srcSize = rawWidthCropped * rawHeightCropped;
            final float dstSize = minSide * minSide;
            // Subsampling is used only when the crop area exceeds the target area, and it is
            // worked out from the crop, which is all that is decoded.
            if (srcSize > dstSize) {
                // For example, a 4000x2000 crop at 1008 targets 2016x1008, so both ratios are
                // about 1.98 and the sample is 1.
                options.inSampleSize = computeInSampleSize(Math.round(rawWidthCropped), Math.round(rawHeightCropped), dstWidth, dstHeight);
            }
            // The same cap as in decodeSampledFromUri: for large targets from images with a
            // longest side under 3400, the sample is held at 2 to keep detail.
            if (minSide > 320 && Math.max(rawWidth, rawHeight) < 3400 && options.inSampleSize >= 4) {
                options.inSampleSize = 2;
            }

            final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(context.getFileStreamPath(selectedFileName).getAbsolutePath(), false);
            final Bitmap bitmap;
            try {
                bitmap = decoder.decodeRegion(region, options);
            } finally {
                // Frees the decoder's native resources even when decodeRegion throws.
                decoder.recycle();
            }
            Bitmap result;
            // After a 90 or 270 rotation the bitmap's axes are swapped, so the target sides are
            // swapped to match.
            if (orientation == 0 || orientation == 180) {
                result = scaleDownBitmap(rotateBitmap(bitmap, orientation), dstWidth, dstHeight);
            } else {
                result = scaleDownBitmap(rotateBitmap(bitmap, orientation), dstHeight, dstWidth);
            }
            return result;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Decode and scale Bitmap to required size by memory step
    public static Bitmap loadScaledFromUri(final Context context, final Uri uri, final float memoryStep) {
        // Each call, the first and every retry alike, snaps again, so a chain starting at 1008
        // runs 504→540, 270→252, 126→108, 54→36 and 18→0. At 0 the whole image is decoded.
        final float minSide = roundToStep(memoryStep);
        Bitmap scaledBitmap = null;
        try {
            // Arguments are evaluated left to right, so selectedRotation is read after
            // decodeSampledFromUri has set it from this Uri's EXIF.
            scaledBitmap = rotateBitmap(decodeSampledFromUri(context, uri, Math.round(minSide), Math.round(minSide)), selectedRotation);
            saveOrientation(context, selectedRotation);
            return scaledBitmap;
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
            // The check matters only when the error comes after the assignment, for example from
            // saveOrientation.
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
            // Retries after OutOfMemoryError only, at half the size, and each retry snaps again
            // through roundToStep. Size 0 decodes at full size, so its failure is not retried. Any
            // other exception returns null.
            return minSide > 0 ? loadScaledFromUri(context, uri, minSide / 2) : null;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Decode and sample Bitmap from a Uri stream to given size
    public static Bitmap decodeSampledFromUri(final Context context, final Uri uri, final int minSideDst, final int maxSideDst) {
        try {
            // A null stream skips the copy and leaves the three statics unchanged.
            InputStream input = context.getContentResolver().openInputStream(uri);
            // Save Bitmap to internal memory
            try {
                if (input != null) {
                    // MODE_PRIVATE replaces any earlier copy, so only one selected image exists at
                    // a time.
                    final FileOutputStream fOutput = context.openFileOutput(selectedFileName, Context.MODE_PRIVATE);
                    final byte[] dataBuffer = new byte[4096];
                    int bytesRead;
                    try {
                        while ((bytesRead = input.read(dataBuffer)) != -1) {
                            fOutput.write(dataBuffer, 0, bytesRead);
                        }
                        fOutput.flush();
                    } finally {
                        fOutput.close();
                    }
                    // These three statics are updated only after the whole stream has been written
                    // and flushed.
                    selectedPath = context.getFileStreamPath(selectedFileName).getAbsolutePath();
                    selectedRotation = BitmapLoader.readExifRotation(selectedPath);
                    selectedUri = uri;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // When the copy fails, the failure is passed on, so no earlier picture left in
                // selected.image is decoded in its place.
                selectedRotation = 0;
                input.close();
                throw e;
            }
            if (input != null) {
                input.close();
                input = null;
            }

            // Read file
            final Uri fileUri = Uri.fromFile(context.getFileStreamPath(selectedFileName));
            try {
                // Any failure to reopen is swallowed and leaves input null for the bounds pass.
                input = context.getContentResolver().openInputStream(fileUri);
            } catch (final FileNotFoundException e) {
            } catch (final Exception e) {
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }

            // Save image size
            final int srcWidth = options.outWidth;
            final int srcHeight = options.outHeight;
            saveOriginalSize(context, srcWidth, srcHeight);

            // For example, 4000x3000 with both sides 1008 gives a rate of 0.75, so the width is
            // 1344 and the height call gives 1008.
            final int dstWidth = computeTargetSize(minSideDst, maxSideDst, srcWidth, srcHeight);
            final int dstHeight = computeTargetSize(maxSideDst, minSideDst, srcHeight, srcWidth);

            // Decode bounded
            options.inJustDecodeBounds = false;

            // The same 4000x3000 example samples by 2 and decodes 2000x1500.
            options.inSampleSize = computeInSampleSize(srcWidth, srcHeight, dstWidth, dstHeight);
            // For example, 3200x2400 at 540 targets 720x540. That gives a sample of 4, which is
            // capped to 2 because 540 > 320 and 3200 < 3400.
            if (minSideDst > 320 && Math.max(srcWidth, srcHeight) < 3400 && options.inSampleSize >= 4) {
                options.inSampleSize = 2;
            }

            try {
                input = context.getContentResolver().openInputStream(fileUri);
            } catch (final FileNotFoundException e) {
            } catch (final Exception e) {
            }
            final Bitmap decodedBitmap = BitmapFactory.decodeStream(input, null, options);

            if (input != null) {
                input.close();
            }

            // The 2000x1500 result passes through unchanged, since the target area 1,354,752 is
            // under 1200² and the source is under 6,000,000 pixels.
            return scaleDownBitmap(decodedBitmap, dstWidth, dstHeight);
        } catch (final Throwable t) {
            // Lets checked exceptions and errors such as OutOfMemoryError reach the caller
            // unwrapped. The throw keyword only satisfies the compiler, because the call always
            // throws.
            throw BitmapLoader.<RuntimeException>rethrowUnchecked(t);
        }
    }

    // Rotate Bitmap by degree
    public static Bitmap rotateBitmap(final Bitmap decodedBitmap, final int rotationAngleDegree) {
        // A null bitmap is passed through, so a failed decode reaches scaleDownBitmap or the
        // caller as null.
        if (rotationAngleDegree == 0 || decodedBitmap == null) {
            return decodedBitmap;
        }
        final Matrix matrix = new Matrix();
        // Rotate the bitmap
        matrix.setRotate(rotationAngleDegree, (float) decodedBitmap.getWidth() / 2, (float) decodedBitmap.getHeight() / 2);
        Bitmap rotatedBitmap = null;
        // Create a new bitmap from the original using the matrix to transform the result
        try {
            rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            if (decodedBitmap != rotatedBitmap) {
                // The source is recycled once a new bitmap exists, so callers must use only the
                // returned one.
                decodedBitmap.recycle();
                return rotatedBitmap;
            }
            return decodedBitmap;
        } catch (final OutOfMemoryError e) {
        }
        // After an OutOfMemoryError the unrotated source is returned, so the caller gets an image
        // rather than an error.
        return decodedBitmap;
    }

    // Scale down Bitmap to required size
    public static Bitmap scaleDownBitmap(final Bitmap bitmap, final int dstWidth, final int dstHeight) {
        Bitmap result = bitmap;
        // Only bitmaps larger than the target on some side and over 1260² pixels are resized; all
        // others are returned as they are.
        if (bitmap != null && (bitmap.getWidth() > dstWidth || bitmap.getHeight() > dstHeight)) {
            if ((float) bitmap.getHeight() * bitmap.getWidth() > 1260 * 1260) {
                if ((float) dstWidth * dstHeight > 1200 * 1200) {
                    result = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                    bitmap.recycle();
                } else if ((float) bitmap.getWidth() * bitmap.getHeight() > 6000 * 1000) {
                    float factor = Math.max((float) 1200 / dstWidth, (float) 1200 / dstHeight);
                    if ((float) Math.max(dstWidth, dstHeight) / Math.min(dstWidth, dstHeight) > 2) {
                        factor = Math.min((float) 1200 / dstWidth, (float) 1200 / dstHeight);
                    }
                    result = Bitmap.createScaledBitmap(bitmap, Math.round(dstWidth * factor), Math.round(dstHeight * factor), true);
                    bitmap.recycle();
                }
            }
        }
        return result;
    }

    public static void saveOrientation(final Context context, final int orientation) {
        final Resources resources = context.getResources();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(resources.getString(R.string.set_original_orientation), orientation);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static void saveOriginalSize(final Context context, final int originalWidth, final int originalHeight) {
        final Resources resources = context.getResources();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(resources.getString(R.string.set_original_width), originalWidth);
        editor.putInt(resources.getString(R.string.set_original_height), originalHeight);
        editor.apply();
    }

    /**
     * True only after a copy has finished, since selectedUri is set nowhere else.
     */
    public static boolean isSelectedUri(final Uri uri) {
        // An equal Uri matches, whether or not it is the object stored by decodeSampledFromUri.
        return (selectedUri != null && uri != null && uri.equals(selectedUri));
    }

    /**
     * Returns one side of the target: both zero keeps srcWidth; a zero minSideDst scales srcWidth
     * to a height of maxSideDst; otherwise minSideDst is used, widened to maxSideDst/rate when
     * minSideDst·rate falls short of maxSideDst.
     */
    private static int computeTargetSize(final int minSideDst, final int maxSideDst, final int srcWidth, final int srcHeight) {
        int dstWidth = minSideDst;
        if (minSideDst == 0 && maxSideDst == 0) {
            dstWidth = srcWidth;
        } else if (minSideDst == 0) {
            dstWidth = (int) (maxSideDst / (double) srcHeight * srcWidth);
        } else if (maxSideDst != 0) {
            final double rate = srcHeight / (double) srcWidth;
            if (minSideDst * rate < maxSideDst) {
                dstWidth = Math.round(Math.round(maxSideDst / rate));
            }
        }
        return dstWidth;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast is to an erased type parameter, so it is never checked at runtime and the
        // throwable leaves as it is.
        throw (T) thrown;
    }
}
