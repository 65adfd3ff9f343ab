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
 * Receives the JPEG pictures of one capture: decodes the plain picture, shoots and decodes the flash
 * picture when the capture has one, then tells the screen the capture is over. In debug mode each
 * JPEG is also written to Pictures/stcode. The subclasses speak to their screen.
 */
@SuppressWarnings("deprecation")
public abstract class BasePictureCallback implements Camera.PictureCallback {
    public static final String TAG = BasePictureCallback.class.getSimpleName();

    public final Context context;
    public final Camera.PreviewCallback previewCallback;
    public final CaptureSequence sequence;
    public final BitmapFactory.Options pictureOptions;
    public final BitmapFactory.Options flashPictureOptions;
    public final BitmapFactory.Options displayOptions;
    public final String captureId;
    public final Handler handler;
    public final boolean debug;
    public final String name;

    public BasePictureCallback(Context context, Camera.PreviewCallback previewCallback, CaptureSequence sequence,
                               BitmapFactory.Options pictureOptions, BitmapFactory.Options flashPictureOptions,
                               BitmapFactory.Options displayOptions, String captureId, Handler handler,
                               boolean debug, String name) {
        this.context = context;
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

    /** Runs before the picture is decoded. */
    public abstract void prepare();

    /** Whether the picture now taken is the flash picture. */
    public boolean isFlashPicture() {
        return sequence.tracker.current() == CaptureSequence.Step.PictureWithFlash;
    }

    /** The plain picture: its JPEG and its decoded bitmap (null when it does not decode). */
    public abstract void onPicture(byte[] jpeg, Bitmap picture);

    public abstract void onFlashPicture(Bitmap picture);

    /** Goes to the next picture of the capture; true when that is a flash picture. */
    public boolean nextIsFlashPicture() {
        sequence.tracker.onEvent(CaptureSequence.Event.PictureTaken);
        return isFlashPicture();
    }

    public abstract void startFlash(Camera camera);

    public abstract void stopFlash(Camera camera);

    public abstract void onCaptureDone(Camera camera);

    @Override
    public void onPictureTaken(byte[] data, final Camera camera) {
        prepare();
        boolean flash = isFlashPicture();
        if (flash) {
            onFlashPicture(decode(data, flashPictureOptions, ScanSettings.flashPictureConfig));
            stopFlash(camera);
        } else {
            onPicture(data, decode(data, pictureOptions, ScanSettings.pictureConfig));
        }
        if (debug) {
            saveJpeg(context, data, captureId, name + (flash ? "_flash" : "_picture"));
        }
        if (!nextIsFlashPicture()) {
            finish(camera);
            return;
        }
        startFlash(camera);
        Runnable flashShot = new Runnable() {
            @Override
            public void run() {
                try {
                    camera.startPreview();
                    camera.takePicture(null, null, BasePictureCallback.this);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Flash picture failed", e);
                    stopFlash(camera);
                    finish(camera);
                }
            }
        };
        if (handler != null) {
            handler.post(flashShot);
        } else {
            flashShot.run();
        }
    }

    public void finish(Camera camera) {
        if (previewCallback != null) {
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        onCaptureDone(camera);
    }

    /**
     * Decodes a JPEG, into the options' reusable bitmap when they have one; null when nothing decodes.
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
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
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
