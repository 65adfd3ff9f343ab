package app.scanner.core.camera.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.comparator.DetectionCallback;
import app.model.CombinationData;
import app.model.Product;
import app.model.StatResult;
import app.model.Zone;
import app.scan.core.capture.WebLinkClickListener;
import app.scan.core.capture.base.ScanSettings;
import app.scan.core.view.preview.CameraPreview;
import app.scan.core.view.preview.result.ResultStackView;
import app.scan.detect.ScanActivityBase;
import app.scanner.access.permission.PermissionHelper;
import app.scanner.core.activity.BaseActivity;
import app.scanner.core.capture.CaptureState;
import app.scanner.core.model.ScanStatus;
import app.scanner.core.sensor.motion.MotionSensorListener;

import com.opencv.AI;
import com.prinolin.scrypto.configuration.Menu;
import com.prinolin.scrypto.view.AspectRatioImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import scryptoTRACE.codepub.R;

/**
 * Base of the manual scan screen: the camera, the scanned product and its descriptors, the
 * capture settings and state, the buttons and the result views, and the DetectionTask that checks
 * a capture. Started with the same extras as the automatic screen ("PRODUCT_ID", "FLASH_STATE",
 * "SINGLE_SCAN"); a single scan returns RESULT_OK with the matched "CODE".
 */
@SuppressWarnings("deprecation")
public abstract class BaseCameraActivity extends BaseActivity
        implements Camera.AutoFocusCallback, Camera.ErrorCallback, DetectionCallback {

    public static final String TAG = BaseCameraActivity.class.getSimpleName();
    public static final int PERMISSION_REQUEST = 775;

    public static final Bitmap.Config pictureConfig = ScanSettings.pictureConfig;
    public static final Bitmap.Config flashPictureConfig = ScanSettings.flashPictureConfig;
    public static final Bitmap.Config displayConfig = Bitmap.Config.RGB_565;

    // Camera
    public Camera activeCamera;
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    public int previewBufferSize;
    public byte[] previewBuffer;
    /** Preview frames seen since the camera was opened. */
    public int frameCount;
    public final AtomicBoolean captureInProgress = new AtomicBoolean();
    /** Set while the live preview can start a capture. */
    public final AtomicBoolean previewActive = new AtomicBoolean();

    // Preferences
    public SharedPreferences preferences;
    public int minRecognitionLines;
    public float motionSensorThreshold;
    public float shiftThreshold;
    public boolean debugMode;
    public boolean webRedirection;
    public boolean showResults;
    public boolean qualityCheck;

    // Product and detection
    public Product scanConfig;
    public Menu menu;
    public Location location;
    public AI detector;
    /** Zone id to the descriptor id the detector gave it. */
    public final Map<Integer, Integer> descriptorIds = new HashMap<>();

    // Capture settings and state
    public boolean previewRestarted;
    public boolean scanCompleted;
    public boolean flashEnabled;
    public boolean captureWhenSteady;
    public boolean captureOnTap;
    public boolean captureAfterDelay;
    public boolean finishAfterScan;
    public long scanCompletedTime;
    /** Code of the last result, or null. */
    public String scannedCode;
    public String captureTimestamp;
    public CaptureState captureProcess;
    public Rect focusArea;
    public Bitmap originalBitmap;
    public Bitmap processedBitmap;
    public Bitmap capturedBitmap;
    public BitmapFactory.Options pictureOptions;
    public BitmapFactory.Options flashPictureOptions;
    public BitmapFactory.Options displayOptions;

    // Views
    public ImageView webLinkButton;
    public ImageView overlayView;
    public List<ImageView> imageViews;
    public AspectRatioImageView productPictureView;
    public ImageButton flashButton;
    public RelativeLayout previewLayout;
    public ScrollView debugScrollView;
    public FrameLayout zoneResultsLayout;
    public ProgressBar progressBar;
    public ResultStackView resultsView;
    public CameraPreview cameraPreview;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Camera.ShutterCallback shutterCallback;
    public SensorManager sensorManager;
    public MotionSensorListener motionSensorListener;
    public PermissionHelper permissionHelper;

    /** Reads the screen's preferences into the fields above. */
    public abstract void loadPreferences();

    /** Goes back to the live preview after a capture, or ends a single scan. */
    public abstract void restartPreview();

    public abstract void resizePreviewLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        String title = getDefaultTitle();
        if (title != null) {
            setTitle(title);
        }
        permissionHelper = new PermissionHelper(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        scanConfig = ScanActivityBase.loadScanTarget(this, configManager, database);
        captureProcess = CaptureState.create(configManager.isCP1FlashRequired());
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

    /** A product, its configuration and a camera are needed to scan. */
    public boolean isConfigurationValid() {
        return scanConfig != null && configManager != null && Camera.getNumberOfCameras() > 0;
    }

    /**
     * The focus triggers from the product's captureSettings ("steady", "tap", "auto": after a
     * delay) and whether the scan ends at its first result (extra SINGLE_SCAN).
     */
    public void loadConfiguration() {
        captureWhenSteady = ScanActivityBase.hasCaptureSetting(scanConfig, "steady");
        captureOnTap = ScanActivityBase.hasCaptureSetting(scanConfig, "tap");
        captureAfterDelay = ScanActivityBase.hasCaptureSetting(scanConfig, "auto");
        finishAfterScan = getIntent().getBooleanExtra(ScanActivityBase.EXTRA_SINGLE_SCAN, false);
    }

    public void initializeViews() {
        clearResultViews();
        if (debugScrollView != null) {
            debugScrollView.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
        }
        resetOverlay();
    }

    /** A new detector starts without descriptors. */
    public void setupDetector() {
        descriptorIds.clear();
        detector.resetScanThresholding();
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

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Camera error " + error);
        finish();
    }

    // ---- buttons and views

    public void enableButton(ImageButton button) {
        if (button != null) {
            button.setEnabled(true);
        }
    }

    public void disableButton(ImageButton button) {
        if (button != null) {
            button.setEnabled(false);
        }
    }

    public void updateFlashButton(boolean on, ImageButton button) {
        if (button != null) {
            button.setImageResource(on ? R.drawable.flash_on : R.drawable.flash_off);
        }
    }

    public void openWebLink(String code) {
        WebLinkClickListener.open(this, code);
    }

    /** Drops the zone results of the last capture. */
    public void clearResultViews() {
        if (zoneResultsLayout != null) {
            zoneResultsLayout.removeAllViews();
            zoneResultsLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void resetOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /** RESULT_OK with the code of the result, RESULT_CANCELED when there is none. */
    public void deliverResult() {
        Intent data = new Intent();
        data.putExtra(ScanActivityBase.EXTRA_CODE, scannedCode);
        setResult(scannedCode != null ? RESULT_OK : RESULT_CANCELED, data);
    }

    /**
     * Checks a capture with a DetectionTask (recognition bitmap, CD1 bitmap, whole picture); without
     * a picture the preview restarts.
     */
    public void showScanResult(Activity activity, Context context, Camera camera, Bitmap recognition,
                               Bitmap second, Bitmap full, String captureTimestamp) {
        if (recognition == null || second == null || full == null) {
            Log.w(TAG, "No picture for capture " + captureTimestamp);
            restartPreview();
            return;
        }
        onStatusUpdate(ScanStatus.PROCESSING);
        ScanActivityBase.runDetection(this, this, scanConfig, camera, detector, menu, location, 100F, showResults,
                minRecognitionLines, descriptorIds, true, recognition, second, full);
    }

    // ---- DetectionCallback

    @Override
    public void showZoneMessage(String msg, Zone zone) {
        ScanActivityBase.showMessage(this, msg);
    }

    /** Keeps the code, shows it on the result stack and restarts the preview (or ends a single scan). */
    @Override
    public boolean acceptResult(CombinationData foundCombination) {
        scannedCode = foundCombination.code;
        if (resultsView != null) {
            resultsView.addResult(foundCombination.code);
        }
        onStatusUpdate(ScanStatus.DONE);
        restartPreview();
        return true;
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        previewActive.set(enabled);
    }

    @Override
    public void onResultSaved(StatResult result) {
        ScanActivityBase.showZoneResults(this, zoneResultsLayout, result);
    }

    @Override
    public void setScanning(final boolean scanning) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
                }
                onScanningChanged(scanning);
            }
        });
    }

    @Override
    public void onDetectionStarted() {
        onLoadingChanged(true);
        setScanning(true);
    }

    @Override
    public void onDetectionFinished() {
        onLoadingChanged(false);
        setScanning(false);
        onRecognitionFinished();
    }

    /** A zone refused the capture; the task shows why, and its preview restart goes on. */
    @Override
    public void onDetectionCancelled() {
        setScanning(false);
    }

    /** No combination matched: back to the preview. */
    @Override
    public void onPreviewRestart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStatusUpdate(ScanStatus.IDLE);
                restartPreview();
            }
        });
    }

    // ---- hooks for the screen

    public String getDefaultTitle() {
        return null;
    }

    public void onRecognitionFinished() {
    }

    public void onPreviewReady() {
    }

    public void onPreviewPaused() {
    }

    public void onStatusUpdate(ScanStatus status) {
    }

    public void onFlashStateChanged(boolean flashEnabled) {
    }

    public void onScanningChanged(boolean scanning) {
    }

    public void onLoadingChanged(boolean loading) {
    }
}
