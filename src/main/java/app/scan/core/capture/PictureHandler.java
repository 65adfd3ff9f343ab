package app.scan.core.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;

import app.scan.core.sequence.CaptureSequence;

/**
 * The automatic screen's pictures: the plain picture goes to the screen to be cropped, the flash
 * picture (when the sequence has one) is kept beside it.
 */
@SuppressWarnings("deprecation")
public class PictureHandler extends BasePictureCallback {
    public final CaptureListener listener;

    public PictureHandler(Context context, CaptureListener listener, Camera.PreviewCallback previewCallback,
                          CaptureSequence sequence, BitmapFactory.Options pictureOptions,
                          BitmapFactory.Options flashPictureOptions, BitmapFactory.Options displayOptions,
                          String captureId, Handler handler, boolean debug, String name) {
        super(context, previewCallback, sequence, pictureOptions, flashPictureOptions, displayOptions, captureId,
                handler, debug, name);
        this.listener = listener;
    }

    /** The reusable decode buffers are made once the sizes are known, for the next captures. */
    @Override
    public void prepare() {
        if (pictureOptions == null) {
            listener.prepareBitmapOptions();
        }
    }

    @Override
    public void onPicture(byte[] jpeg, Bitmap picture) {
        listener.setCaptureValidated(false);
        if (picture != null) {
            listener.onBitmapCropped(picture);
        }
    }

    @Override
    public void onFlashPicture(Bitmap picture) {
        listener.setFlashBitmap(picture);
    }

    @Override
    public void startFlash(Camera camera) {
        listener.enableFlash(camera);
    }

    @Override
    public void stopFlash(Camera camera) {
        listener.disableFlash(camera);
    }

    @Override
    public void onCaptureDone(Camera camera) {
        listener.onPictureTaken(camera, captureId, sequence);
    }
}
