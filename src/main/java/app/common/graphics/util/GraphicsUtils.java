package app.common.graphics.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

/**
 * Bitmap and geometry helpers for the camera screens.
 */
public class GraphicsUtils {

    /**
     * Parses a zone's descriptor area, "left,top,right,bottom" (e.g. "0,0,100,50").
     */
    public static RectF parseRect(String descriptorArea) {
        String[] parts = descriptorArea.split(",");
        return new RectF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()));
    }

    /**
     * Returns the bitmap scaled to exactly width x height, filtered.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight, from the
     * bounds in options. A 4000x3000 image for a 1000x750 view gives 4; a 0x0 view gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
