package app.scan.core.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import app.scan.core.capture.base.ScanSettings;
import app.scan.core.sequence.CaptureSequence;
import c.c.a.storage.ImageFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives the JPEG pictures of one capture sequence: decodes the plain picture for the screen to
 * crop, shoots and decodes the flash picture when the sequence has one, then tells the screen the
 * capture is over. In debug mode each JPEG is also written to Pictures/stcode.
 */
@SuppressWarnings("deprecation")
public class PictureHandler implements Camera.PictureCallback {
    public static final String TAG = PictureHandler.class.getSimpleName();

    public final Context context;
    public final CaptureListener listener;
    public final Camera.PreviewCallback previewCallback;
    public final CaptureSequence sequence;
    public final BitmapFactory.Options pictureOptions;
    public final BitmapFactory.Options flashPictureOptions;
    public final BitmapFactory.Options displayOptions;
    public final String captureId;
    public final Handler handler;
    public final boolean debug;
    public final String name;

    public PictureHandler(Context context, CaptureListener listener, Camera.PreviewCallback previewCallback,
                          CaptureSequence sequence, BitmapFactory.Options pictureOptions,
                          BitmapFactory.Options flashPictureOptions, BitmapFactory.Options displayOptions,
                          String captureId, Handler handler, boolean debug, String name) {
        this.context = context;
        this.listener = listener;
        this.previewCallback = previewCallback;
        this.sequence = sequence;
        this.pictureOptions = pictureOptions;
        this.flashPictureOptions = flashPictureOptions;
        this.displayOptions = displayOptions;
        this.captureId = captureId;
        this.handler = handler;
        this.debug = debug;
        this.name = name;
    }

    @Override
    public void onPictureTaken(byte[] data, final Camera camera) {
        if (pictureOptions == null) {
            // The reusable decode buffers are made once the sizes are known, for the next captures.
            listener.prepareBitmapOptions();
        }
        CaptureSequence.Step step = sequence.tracker.current();
        if (step == CaptureSequence.Step.PictureWithFlash) {
            listener.setFlashBitmap(decode(data, flashPictureOptions, ScanSettings.flashPictureConfig));
            listener.disableFlash(camera);
        } else {
            listener.setCaptureValidated(false);
            Bitmap picture = decode(data, pictureOptions, ScanSettings.pictureConfig);
            if (picture != null) {
                listener.onBitmapCropped(picture);
            }
        }
        if (debug) {
            saveJpeg(context, data, captureId, name + (step == CaptureSequence.Step.PictureWithFlash ? "_flash" : "_picture"));
        }
        sequence.tracker.onEvent(CaptureSequence.Event.PictureTaken);

        if (sequence.tracker.current() == CaptureSequence.Step.PictureWithFlash) {
            listener.enableFlash(camera);
            run(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.startPreview();
                        camera.takePicture(null, null, PictureHandler.this);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Flash picture failed", e);
                        listener.disableFlash(camera);
                        finish(camera);
                    }
                }
            });
            return;
        }
        finish(camera);
    }

    public void finish(Camera camera) {
        if (previewCallback != null) {
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        listener.onPictureTaken(camera, captureId, sequence);
    }

    public void run(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Decodes a JPEG, into the options' reusable bitmap when it fits; null when nothing decodes.
     */
    public static Bitmap decode(byte[] data, BitmapFactory.Options options, Bitmap.Config config) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
        }
        options.inMutable = true;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IllegalArgumentException e) {
            // The reusable bitmap does not fit this picture, or was recycled: decode into a new one.
            options.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    /** Writes the JPEG as Pictures/stcode/image_<id>_<label>.jpg. */
    public static void saveJpeg(Context context, byte[] data, String id, String label) {
        if (data == null || data.length == 0) {
            return;
        }
        File file = ImageFiles.getOutputMediaFile(context, "stcode", "image", id, label, "jpg");
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Unable to save " + file, e);
        }
    }
}
