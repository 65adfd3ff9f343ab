package app.scanner.core.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import app.scan.core.capture.PictureHandler;
import app.scan.core.capture.base.ScanSettings;
import app.scanner.core.capture.CaptureState;

/**
 * Receives the JPEG pictures of one manual capture: shows the still and keeps the decoded picture,
 * shoots the flash picture when the capture has one, then tells the screen the capture is over.
 * In debug mode each JPEG is also written to Pictures/stcode.
 */
@SuppressWarnings("deprecation")
public class CapturePictureCallback implements Camera.PictureCallback {
    public static final String TAG = CapturePictureCallback.class.getSimpleName();

    public final Context context;
    public final PictureListener listener;
    public final Camera.PreviewCallback previewCallback;
    public final CaptureState captureState;
    public final BitmapFactory.Options pictureOptions;
    public final BitmapFactory.Options flashPictureOptions;
    public final BitmapFactory.Options displayOptions;
    public final String captureTimestamp;
    public final Handler handler;
    public final boolean debug;
    public final String name;

    public CapturePictureCallback(Context context, PictureListener listener, Camera.PreviewCallback previewCallback,
                                  CaptureState captureState, BitmapFactory.Options pictureOptions,
                                  BitmapFactory.Options flashPictureOptions, BitmapFactory.Options displayOptions,
                                  String captureTimestamp, Handler handler, boolean debug, String name) {
        this.context = context;
        this.listener = listener;
        this.previewCallback = previewCallback;
        this.captureState = captureState;
        this.pictureOptions = pictureOptions;
        this.flashPictureOptions = flashPictureOptions;
        this.displayOptions = displayOptions;
        this.captureTimestamp = captureTimestamp;
        this.handler = handler;
        this.debug = debug;
        this.name = name;
    }

    @Override
    public void onPictureTaken(byte[] data, final Camera camera) {
        listener.setPreviewActiveFlag(false);
        if (displayOptions == null) {
            // The still is decoded with the screen's display options, made on the first capture.
            listener.allocateBitmapOptions();
        }
        CaptureState.ExposureMode mode = captureState.state.getExposureMode();
        if (mode == CaptureState.ExposureMode.PictureWithFlash) {
            listener.setOriginalBitmap(PictureHandler.decode(data, flashPictureOptions, ScanSettings.flashPictureConfig));
            listener.turnOffFlash(camera);
        } else {
            Bitmap picture = PictureHandler.decode(data, pictureOptions, ScanSettings.pictureConfig);
            // Only a picture that decodes is shown as the still.
            listener.setCapturedImageBytes(picture != null ? data : null);
            listener.decodeCapturedImage();
            listener.setProcessedBitmap(picture);
        }
        if (debug) {
            PictureHandler.saveJpeg(context, data, captureTimestamp,
                    name + (mode == CaptureState.ExposureMode.PictureWithFlash ? "_flash" : "_picture"));
        }
        captureState.state.setStep(CaptureState.RecognitionStep.PictureTaken);

        if (captureState.state.getExposureMode() == CaptureState.ExposureMode.PictureWithFlash) {
            listener.turnOnFlash(camera);
            Runnable flashShot = new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.startPreview();
                        camera.takePicture(null, null, CapturePictureCallback.this);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Flash picture failed", e);
                        listener.turnOffFlash(camera);
                        finish(camera);
                    }
                }
            };
            if (handler != null) {
                handler.post(flashShot);
            } else {
                flashShot.run();
            }
            return;
        }
        finish(camera);
    }

    public void finish(Camera camera) {
        if (previewCallback != null) {
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        listener.onScanComplete(camera, captureTimestamp, captureState);
    }
}
