package c.c.a.storage;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A bitmap to save into a file in a format and quality.
 */
public class BitmapSaveRequest {

    public final Bitmap bitmap;

    public final File file;

    public final Bitmap.CompressFormat format;

    public final int quality;

    public BitmapSaveRequest(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        this.bitmap = bitmap;
        this.file = file;
        this.format = format;
        this.quality = quality;
    }
}
