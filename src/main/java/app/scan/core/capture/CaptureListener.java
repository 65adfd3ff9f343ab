package app.scan.core.capture;

import android.graphics.Bitmap;
import android.hardware.Camera;

import app.scan.core.sequence.CaptureSequence;

/**
 * The screen a {@link PictureHandler} delivers its pictures to.
 */
@SuppressWarnings("deprecation")
public interface CaptureListener {
    void takePicture();

    /** Allocates the decode options (and their reusable bitmaps) for the next captures. */
    void prepareBitmapOptions();

    void onBitmapCropped(Bitmap bitmap);

    void setFlashBitmap(Bitmap bitmap);

    void setCaptureValidated(boolean validated);

    void enableFlash(Camera camera);

    void disableFlash(Camera camera);

    void onPictureTaken(Camera camera, String captureId, CaptureSequence sequence);
}
