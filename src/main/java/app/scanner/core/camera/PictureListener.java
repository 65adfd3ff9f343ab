package app.scanner.core.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import app.scan.core.sequence.CaptureSequence;

/**
 * The screen a {@link CapturePictureCallback} delivers its pictures to.
 */
@SuppressWarnings("deprecation")
public interface PictureListener {
    void capturePhoto();

    /** Allocates the decode options (and their reusable bitmaps) for the next captures. */
    void allocateBitmapOptions();

    void setCapturedImageBytes(byte[] imageBytes);

    /** Shows the still picture set by setCapturedImageBytes. */
    void decodeCapturedImage();

    void setOriginalBitmap(Bitmap bitmap);

    void setProcessedBitmap(Bitmap bitmap);

    void setPreviewActiveFlag(boolean active);

    void turnOnFlash(Camera camera);

    void turnOffFlash(Camera camera);

    void onScanComplete(Camera camera, String captureTimestamp, CaptureSequence sequence);
}
