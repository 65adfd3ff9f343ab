package app.scanner.core.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;

import app.scan.core.capture.BasePictureCallback;
import app.scan.core.sequence.CaptureSequence;

/**
 * The manual screen's pictures: the plain picture is shown as the still and kept for the
 * detection, the flash picture (when the capture has one) is kept beside it.
 */
@SuppressWarnings("deprecation")
public class CapturePictureCallback extends BasePictureCallback {
    public final PictureListener listener;

    public CapturePictureCallback(Context context, PictureListener listener, Camera.PreviewCallback previewCallback,
                                  CaptureSequence sequence, BitmapFactory.Options pictureOptions,
                                  BitmapFactory.Options flashPictureOptions, BitmapFactory.Options displayOptions,
                                  String captureTimestamp, Handler handler, boolean debug, String name) {
        super(context, previewCallback, sequence, pictureOptions, flashPictureOptions, displayOptions,
                captureTimestamp, handler, debug, name);
        this.listener = listener;
    }

    /** The live preview stops counting; the still is decoded with display options made on the first capture. */
    @Override
    public void prepare() {
        listener.setPreviewActiveFlag(false);
        if (displayOptions == null) {
            listener.allocateBitmapOptions();
        }
    }

    /** Only a picture that decodes is shown as the still. */
    @Override
    public void onPicture(byte[] jpeg, Bitmap picture) {
        listener.setCapturedImageBytes(picture != null ? jpeg : null);
        listener.decodeCapturedImage();
        listener.setProcessedBitmap(picture);
    }

    @Override
    public void onFlashPicture(Bitmap picture) {
        listener.setOriginalBitmap(picture);
    }

    @Override
    public void startFlash(Camera camera) {
        listener.turnOnFlash(camera);
    }

    @Override
    public void stopFlash(Camera camera) {
        listener.turnOffFlash(camera);
    }

    @Override
    public void onCaptureDone(Camera camera) {
        listener.onScanComplete(camera, captureId, sequence);
    }
}
