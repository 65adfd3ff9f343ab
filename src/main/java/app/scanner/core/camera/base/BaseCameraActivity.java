package app.scanner.core.camera.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.scan.core.CameraActivityBase;
import app.scan.core.capture.WebLinkClickListener;
import app.scan.core.capture.base.ScanSettings;
import app.scan.core.view.preview.CameraPreview;
import app.scan.core.sequence.CaptureSequence;

import com.prinolin.scrypto.view.AspectRatioImageView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the manual scan screen: its camera, the capture settings and state, the buttons and the
 * still picture; the rest is shared with the automatic screen.
 */
@SuppressWarnings("deprecation")
public abstract class BaseCameraActivity extends CameraActivityBase {

    public static final String TAG = BaseCameraActivity.class.getSimpleName();
    public static final int PERMISSION_REQUEST = 775;

    public static final Bitmap.Config pictureConfig = ScanSettings.pictureConfig;
    public static final Bitmap.Config flashPictureConfig = ScanSettings.flashPictureConfig;
    public static final Bitmap.Config displayConfig = Bitmap.Config.RGB_565;

    public Camera activeCamera;
    /** Preview frames seen since the camera was opened. */
    public int frameCount;
    public final AtomicBoolean captureInProgress = new AtomicBoolean();

    // Capture settings and state
    public boolean previewRestarted;
    public boolean scanCompleted;
    public boolean flashEnabled;
    public boolean captureWhenSteady;
    public boolean captureOnTap;
    public boolean captureAfterDelay;
    public boolean finishAfterScan;
    public long scanCompletedTime;
    public String captureTimestamp;
    public CaptureSequence captureProcess;
    public Bitmap originalBitmap;
    public Bitmap processedBitmap;
    public Bitmap capturedBitmap;
    public BitmapFactory.Options displayOptions;

    // Views
    public AspectRatioImageView productPictureView;
    public RelativeLayout previewLayout;
    public CameraPreview cameraPreview;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void resizePreviewLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manualMode = true;
        String title = getDefaultTitle();
        if (title != null) {
            setTitle(title);
        }
        captureProcess = CaptureSequence.create(configManager.isCP1FlashRequired());
    }

    /** Asks for the missing permissions; the screen stays idle until they are granted. */
    @Override
    public void onResume() {
        super.onResume();
        previewActive.set(true);
        if (!permissionHelper.allGranted() && !isFinishing()) {
            permissionHelper.requestPermissions(PERMISSION_REQUEST);
        }
    }

    /** A refused permission ends the scan with RESULT_CANCELED. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!permissionHelper.allGranted()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        onPreviewPaused();
    }

    /** A product and a camera are needed to scan. */
    public boolean isConfigurationValid() {
        return scanTarget != null && Camera.getNumberOfCameras() > 0;
    }

    /**
     * The focus triggers from the product's captureSettings ("steady", "tap", "auto": after a
     * delay) and whether the scan ends at its first result (extra SINGLE_SCAN).
     */
    public void loadConfiguration() {
        captureWhenSteady = hasCaptureSetting(scanTarget, "steady");
        captureOnTap = hasCaptureSetting(scanTarget, "tap");
        captureAfterDelay = hasCaptureSetting(scanTarget, "auto");
        finishAfterScan = getIntent().getBooleanExtra(EXTRA_SINGLE_SCAN, false);
    }

    public void initializeViews() {
        clearResultViews();
        initDebugView();
        resetOverlay();
    }

    /** A new detector starts without descriptors. */
    public void setupDetector() {
        descriptorIdsByZone.clear();
        ai.resetScanThresholding();
    }

    // ---- camera control

    public void startFocus() {
        if (activeCamera == null) {
            return;
        }
        try {
            activeCamera.autoFocus(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "autoFocus failed", e);
        }
    }

    /** Between captures a switched-on flash lights the preview (torch); the picture uses FLASH_MODE_ON. */
    public void applyFlashMode(boolean on, Camera camera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getFlashMode() == null) {
            return;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        parameters.setWhiteBalance(on ? Camera.Parameters.WHITE_BALANCE_FLUORESCENT : Camera.Parameters.WHITE_BALANCE_AUTO);
        camera.setParameters(parameters);
        onFlashStateChanged(on);
    }

    public void processPreviewFrame(byte[] frame, Camera.Size size) {
        frameCount++;
        if (debugMode) {
            Log.d(TAG, "Preview frame " + frameCount + " " + size.width + "x" + size.height);
        }
    }

    /** Fits the preview to the screen once it exists. */
    public void adjustPreviewLayout() {
        if (cameraPreview != null) {
            resizePreviewLayout();
        }
    }

    // ---- buttons and views

    public void disableButton(ImageButton button) {
        if (button != null) {
            button.setEnabled(false);
        }
    }

    public void openWebLink(String code) {
        WebLinkClickListener.open(this, code);
    }

    /** Drops the zone results of the last capture. */
    public void clearResultViews() {
        if (zoneResultsView != null) {
            zoneResultsView.removeAllViews();
            zoneResultsView.setVisibility(View.INVISIBLE);
        }
    }

    public void resetOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    // ---- hooks for the screen

    public String getDefaultTitle() {
        return null;
    }

    public void onPreviewReady() {
    }

    public void onPreviewPaused() {
    }

    public void onFlashStateChanged(boolean flashEnabled) {
    }
}
