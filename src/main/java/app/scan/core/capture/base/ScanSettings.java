package app.scan.core.capture.base;

import android.graphics.Bitmap;

/**
 * Capture settings shared by the scan screens.
 */
public class ScanSettings {
    /** A tap on the preview focuses, and a good focus captures. */
    public static boolean tapToCaptureEnabled = true;
    public static Bitmap.Config pictureConfig = Bitmap.Config.ARGB_8888;
    public static Bitmap.Config flashPictureConfig = Bitmap.Config.ARGB_8888;
}
