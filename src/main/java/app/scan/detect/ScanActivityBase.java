package app.scan.detect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.scan.core.CameraActivityBase;
import app.scan.core.capture.base.ScanSettings;
import app.scan.core.sequence.CaptureSequence;
import app.scan.core.storage.SaveBitmapsTask;
import app.scan.core.util.PreferenceUtils;
import app.scan.core.view.preview.CameraPreview;
import app.scanner.core.activity.BaseActivity;
import app.scanner.core.sensor.MotionListener;
import app.scanner.core.sensor.motion.MotionSensorListener;

import com.prinolin.scrypto.controller.VideoPlayerActivity;
import com.prinolin.scrypto.view.AspectRatioImageView;
import com.prinolin.scrypto.view.videoPreview.FocusAreaView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the automatic scan screen: its camera, the capture state and barriers, the flash button,
 * the brightness measure and the result views; the rest is shared with the manual screen.
 */
@SuppressWarnings("deprecation")
public abstract class ScanActivityBase extends CameraActivityBase {

    /** Request code of the guidance video. */
    public static final int VIDEO_REQUEST = 100;

    public Camera camera;

    // Barriers and timing
    public final AtomicBoolean focusInProgress = new AtomicBoolean();
    public boolean detectionActive;
    public boolean autoFocusTriggered;
    public final Handler scanHandler = new Handler(Looper.getMainLooper());
    /** Last frame with a detection, written by the detection thread. */
    public volatile long lastDetectionTime;
    /** Set once the no-detection countdown has started for this scan. */
    public final AtomicBoolean timeoutStarted = new AtomicBoolean();
    public boolean stillImageWhenNoDecoding;

    // Capture state
    public boolean scanResumed;
    public boolean pictureHandled;
    public boolean flashOn;
    public boolean singleScan;
    public boolean brightnessIndicatorEnabled;
    public int exposureCompensation;
    public CaptureSequence captureSequence;
    public String captureId;
    public long captureTime;
    public Bitmap flashBitmap;
    public Bitmap pictureBitmap;
    /** After the debug pictures are saved, the flash button comes back. */
    public final SaveBitmapsTask.Callback saveCallback = new SaveBitmapsTask.Callback() {
        @Override
        public void onBitmapsSaved(int savedCount) {
            Log.d(getLogTag(), savedCount + " debug pictures saved");
            pictureHandled = true;
            refreshFlashButton();
        }
    };

    // Views
    public RelativeLayout cameraLayout;
    public CameraPreview previewView;
    public FocusAreaView focusAreaView;
    public AspectRatioImageView productPicture;
    public AppCompatImageButton brightnessIcon;
    public TextView brightnessText;
    /** Shown where the user touches the preview. */
    public View touchHint;

    public abstract String getLogTag();

    public abstract void enableFlash(Camera camera);

    public abstract void disableFlash(Camera camera);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleScan = getIntent().getBooleanExtra(EXTRA_SINGLE_SCAN, false);
        captureSequence = CaptureSequence.create(configManager.isCP1FlashRequired());

        // The product's guidance video plays once; a cancelled playback clears the key again.
        if (scanTarget != null && database.hasVideoGuidance(scanTarget.id)
                && !preferences.getBoolean("VIDEO_EXECUTION_KEY", false)) {
            PreferenceUtils.putBoolean(preferences, "VIDEO_EXECUTION_KEY", true);
            startActivityForResult(new Intent(this, VideoPlayerActivity.class), VIDEO_REQUEST);
        }
    }

    /** The no-detection window starts with the scan. */
    @Override
    public void onResume() {
        super.onResume();
        startMeasures(exposureCompensation);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (motionSensorListener != null) {
            sensorManager.unregisterListener(motionSensorListener);
        }
    }

    /** A product, the permissions and a camera are needed to scan. */
    public boolean canStartScan() {
        return scanTarget != null && permissionHelper.allGranted()
                && Camera.getNumberOfCameras() > 0;
    }

    // ---- camera control

    /** Starts an autofocus; the screen's onAutoFocus gets the outcome while focusInProgress is set. */
    public void requestAutoFocus() {
        if (camera == null) {
            return;
        }
        focusInProgress.set(true);
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focusedCamera) {
                    ScanActivityBase.this.onAutoFocus(success, focusedCamera);
                    focusInProgress.set(false);
                }
            });
        } catch (RuntimeException e) {
            Log.e(getLogTag(), "autoFocus failed", e);
            focusInProgress.set(false);
        }
    }

    /** Sets the flash parameters, when the camera has a flash. */
    public void applyFlash(boolean on, Camera camera) {
        if (camera == null || camera.getParameters().getFlashMode() == null) {
            return;
        }
        if (on) {
            enableFlash(camera);
        } else {
            disableFlash(camera);
        }
    }

    /** Disables the button during a capture; hides it when the camera has no flash. */
    public void disableFlashButton(ImageButton button) {
        if (button == null) {
            return;
        }
        button.setEnabled(false);
        if (camera == null || camera.getParameters().getFlashMode() == null) {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /** Reports the device held steady (accelerometer) to onStabilityChanged. */
    public void startSensors() {
        if (motionSensorListener == null) {
            motionSensorListener = new MotionSensorListener(new MotionListener() {
                @Override
                public void triggerCapture() {
                    onStabilityChanged(true);
                }
            }, motionSensorThreshold);
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(motionSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // ---- views

    public boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void initResultViews() {
        touchHint = focusAreaView;
        brightnessIndicatorEnabled = brightnessIcon != null && brightnessText != null;
        resetResultViews();
    }

    /** Hides the zone results of the last capture. */
    public void resetResultViews() {
        if (zoneResultsView != null) {
            zoneResultsView.setVisibility(View.INVISIBLE);
        }
    }

    /** Drops the zone result views. */
    public void releaseViews() {
        if (zoneResultsView != null) {
            zoneResultsView.removeAllViews();
        }
    }

    // ---- frames and measures

    /** Shows the mean brightness of the frame's luminance (Y) plane in percent. */
    public void analyzePreviewFrame(byte[] data, Camera.Size size) {
        if (!brightnessIndicatorEnabled || size == null) {
            return;
        }
        int pixels = Math.min(size.width * size.height, data.length);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < pixels; i += 64) {
            sum += data[i] & 0xFF;
            count++;
        }
        int percent = count == 0 ? 0 : (int) (sum * 100 / (255L * count));
        brightnessText.setText(percent + "%");
    }

    /** Restarts the no-detection timing and sets the scanning exposure when the flash is off. */
    public void startMeasures(int exposure) {
        timeoutStarted.set(false);
        lastDetectionTime = System.currentTimeMillis();
        if (camera != null && !flashOn) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setExposureCompensation(exposure);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.w(getLogTag(), "Exposure not set", e);
            }
        }
    }

    // ---- capture and detection

    /** While a capture is checked, no other capture is validated and the progress shows. */
    public void pauseScan() {
        previewActive.set(false);
        showProgressBar();
    }

    // ---- touch

    /** ONLY when a tap captures. */
    public BaseActivity.ScanMode getScanMode() {
        return ScanSettings.tapToCaptureEnabled ? BaseActivity.ScanMode.ONLY : null;
    }

    public void captureNow() {
        requestAutoFocus();
    }

    // ---- hooks for the screen

    public void onStabilityChanged(boolean stable) {
    }

    public void onBarcodeDetected(boolean detected) {
    }

    public void onFocusChanged(boolean focused) {
    }

    public void onGuidanceUpdated() {
    }

    public void onDescriptorLost() {
    }

    public void onMotionDetected() {
    }
}
