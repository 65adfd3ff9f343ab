package app.scan.detect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import app.comparator.DetectionCallback;
import app.comparator.DetectionTask;
import app.detection.online.OnlineRequest;
import app.model.CombinationData;
import app.model.Product;
import app.model.StatResult;
import app.model.UploadItem;
import app.model.Zone;
import app.model.ZoneResult;
import app.scan.core.capture.base.ScanSettings;
import app.scan.core.sequence.CaptureSequence;
import app.scan.core.storage.SaveBitmapsTask;
import app.scan.core.util.PreferenceUtils;
import app.scan.core.view.preview.CameraPreview;
import app.scan.core.view.preview.result.ResultStackView;
import app.scanner.access.permission.PermissionHelper;
import app.scanner.core.activity.BaseActivity;
import app.scanner.core.sensor.MotionListener;
import app.scanner.core.sensor.motion.MotionSensorListener;

import com.opencv.AI;
import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.configuration.Menu;
import com.prinolin.scrypto.controller.VideoPlayerActivity;
import com.prinolin.scrypto.dao.DBInterface;
import com.prinolin.scrypto.view.AspectRatioImageView;
import com.prinolin.scrypto.view.videoPreview.FocusAreaView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import scryptoTRACE.codepub.R;

/**
 * Base of the automatic scan screen: the camera, the scanned product and its descriptors, the
 * capture state, the flash button and the result views, and the DetectionTask that checks a
 * capture. The screen is started with the extras "PRODUCT_ID" (int), "FLASH_STATE" and
 * "SINGLE_SCAN" (booleans); a single scan returns RESULT_OK with the matched "CODE".
 */
@SuppressWarnings("deprecation")
public abstract class ScanActivityBase extends BaseActivity
        implements Camera.AutoFocusCallback, Camera.ErrorCallback, DetectionCallback {

    public static final String TAG = ScanActivityBase.class.getSimpleName();
    public static final String EXTRA_PRODUCT_ID = "PRODUCT_ID";
    public static final String EXTRA_SINGLE_SCAN = "SINGLE_SCAN";
    public static final String EXTRA_CODE = "CODE";
    /** Request code of the guidance video. */
    public static final int VIDEO_REQUEST = 100;

    // Camera
    public Camera camera;
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    public int previewBufferSize;
    public byte[] previewBuffer;

    // Barriers and timing
    public final AtomicBoolean focusInProgress = new AtomicBoolean();
    public final AtomicBoolean captureValidated = new AtomicBoolean();
    public boolean detectionActive;
    public boolean autoFocusTriggered;
    public final Handler scanHandler = new Handler(Looper.getMainLooper());
    /** Last frame with a detection, written by the detection thread. */
    public volatile long lastDetectionTime;
    /** Set once the no-detection countdown has started for this scan. */
    public final AtomicBoolean timeoutStarted = new AtomicBoolean();

    // Preferences
    public SharedPreferences preferences;
    public int minRecognitionLines;
    public float motionSensorThreshold;
    public float shiftThreshold;
    public boolean debugMode;
    public boolean webRedirection;
    public boolean showResults;
    public boolean qualityCheck;
    public boolean stillImageWhenNoDecoding;

    // Product and detection
    public Menu menu;
    public Product scanTarget;
    public Location location;
    public int scanMode;
    public AI ai;
    /** Zone id to the descriptor id the detector gave it. */
    public final Map<Integer, Integer> descriptorIdsByZone = new HashMap<>();
    /** Detector sensitivity in percent. */
    public int sensitivity = 100;

    // Capture state
    public boolean scanResumed;
    public boolean pictureHandled;
    public boolean flashOn;
    public boolean singleScan;
    public boolean brightnessIndicatorEnabled;
    public int exposureCompensation;
    public Rect focusArea;
    public CaptureSequence captureSequence;
    public String captureId;
    /** Code of the last result, or null. */
    public String resultTag;
    public long captureTime;
    public BitmapFactory.Options pictureOptions;
    public BitmapFactory.Options flashPictureOptions;
    public Bitmap flashBitmap;
    public Bitmap pictureBitmap;
    public Camera.ShutterCallback shutterCallback;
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
    public ResultStackView resultStackView;
    public FocusAreaView focusAreaView;
    public ScrollView debugScrollView;
    public FrameLayout zoneResultsView;
    public List<ImageView> imageViews;
    public ImageView webLinkButton;
    public ImageView overlayView;
    public AspectRatioImageView productPicture;
    public ImageButton flashButton;
    public AppCompatImageButton brightnessIcon;
    public TextView brightnessText;
    public ProgressBar progressBar;
    /** Shown where the user touches the preview. */
    public View touchHint;

    public PermissionHelper permissionHelper;
    public SensorManager sensorManager;
    public MotionSensorListener motionSensorListener;

    public abstract String getLogTag();

    /** Reads the screen's preferences into the fields above. */
    public abstract void loadPreferences();

    /** Goes back to scanning after a capture, or ends a single scan. */
    public abstract void resumeScanning();

    public abstract void refreshFlashButton();

    public abstract void enableFlash(Camera camera);

    public abstract void disableFlash(Camera camera);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        permissionHelper = new PermissionHelper(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        singleScan = getIntent().getBooleanExtra(EXTRA_SINGLE_SCAN, false);
        scanTarget = loadScanTarget(this, configManager, database);
        captureSequence = CaptureSequence.create(configManager.isCP1FlashRequired());

        // The product's guidance video plays once; a cancelled playback clears the key again.
        if (scanTarget != null && database.hasVideoGuidance(scanTarget.id)
                && !preferences.getBoolean("VIDEO_EXECUTION_KEY", false)) {
            PreferenceUtils.putBoolean(preferences, "VIDEO_EXECUTION_KEY", true);
            startActivityForResult(new Intent(this, VideoPlayerActivity.class), VIDEO_REQUEST);
        }
    }

    /**
     * The product of the intent's PRODUCT_ID, as the configuration describes it, with its stored
     * zones (which carry the descriptor files); null when there is none.
     */
    public static Product loadScanTarget(Activity activity, ConfigurationManager configManager,
                                         DBInterface database) {
        int productId = activity.getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        Map<Integer, Product> products = configManager.getProducts();
        Product product = products != null ? products.get(productId) : null;
        if (product != null) {
            Map<Integer, Zone> zones = database.selectZoneDefinitionByProduct(productId);
            if (!zones.isEmpty()) {
                product.zones = zones;
            }
        }
        return product;
    }

    /** The no-detection window starts with the scan. */
    @Override
    public void onResume() {
        super.onResume();
        timeoutStarted.set(false);
        lastDetectionTime = System.currentTimeMillis();
    }

    /**
     * Whether the product's captureSettings (comma-separated words) holds the word: "auto" (capture
     * without a detection after a while), "tap" (a tap captures), "steady" (holding still focuses).
     */
    public static boolean hasCaptureSetting(Product product, String word) {
        if (product == null || product.captureSettings == null) {
            return false;
        }
        for (String setting : product.captureSettings.split(",")) {
            if (setting.trim().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (motionSensorListener != null) {
            sensorManager.unregisterListener(motionSensorListener);
        }
    }

    /** A product, its configuration, the permissions and a camera are needed to scan. */
    public boolean canStartScan() {
        return scanTarget != null && configManager != null && permissionHelper.allGranted()
                && Camera.getNumberOfCameras() > 0;
    }

    /** RESULT_OK with the code of the result, RESULT_CANCELED when there is none. */
    public void deliverResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, resultTag);
        setResult(resultTag != null ? RESULT_OK : RESULT_CANCELED, data);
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
                    onFocusChanged(success);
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

    public void enableFlashButton(ImageButton button) {
        if (button != null) {
            button.setEnabled(true);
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

    public void updateFlashButton(boolean on, ImageButton button) {
        if (button != null) {
            button.setImageResource(on ? R.drawable.flash_on : R.drawable.flash_off);
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        Log.e(getLogTag(), "Camera error " + error);
        finish();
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

    public void initDebugView() {
        if (debugScrollView != null) {
            debugScrollView.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
        }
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
        captureValidated.set(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks a capture with a DetectionTask: recognition is the bitmap the descriptors are read in,
     * second the one CD1 reads, full the whole picture (barcodes, CD2/CD3, the saved JPEG). Without
     * a picture, scanning resumes.
     */
    public void processCapture(Activity activity, Context context, Camera camera, Bitmap recognition,
                               Bitmap second, Bitmap full, String captureId) {
        if (recognition == null || second == null || full == null) {
            Log.w(getLogTag(), "No picture for capture " + captureId);
            resumeScanning();
            return;
        }
        runDetection(this, this, scanTarget, camera, ai, menu, location, sensitivity, showResults, scanMode,
                descriptorIdsByZone, false, recognition, second, full);
    }

    /**
     * Runs a DetectionTask on the three bitmaps for the screen's product. Its online checks use
     * the account of the configuration.
     */
    public static void runDetection(BaseActivity screen, DetectionCallback callback, Product product, Camera camera,
                                    AI detector, Menu menu, Location location, float threshold, boolean saveResults,
                                    int mode, Map<Integer, Integer> descriptorIds, boolean manualMode,
                                    Bitmap... bitmaps) {
        ConfigurationManager config = screen.configManager;
        OnlineRequest onlineRequest = new OnlineRequest(callback, location, config.getUserId(), product.id,
                config.getUsername(), config.getPassword(screen), config.getAppNumber(screen), false);
        new DetectionTask(callback, screen.getApplicationContext(), product, camera, new UploadItem(), detector,
                screen.database, menu, location, threshold, 0, saveResults, mode, descriptorIds, null, false,
                onlineRequest, manualMode).execute(bitmaps);
    }

    // ---- DetectionCallback

    @Override
    public void showZoneMessage(final String msg, Zone zone) {
        showMessage(this, msg);
    }

    /** A toast on the UI thread. */
    public static void showMessage(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Keeps the code, shows it on the result stack and goes on (or ends a single scan). */
    @Override
    public boolean acceptResult(CombinationData foundCombination) {
        resultTag = foundCombination.code;
        if (resultStackView != null) {
            resultStackView.addResult(foundCombination.code);
        }
        resumeScanning();
        return true;
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        captureValidated.set(enabled);
    }

    /** With show_results on, the zone reports of the stored result are listed. */
    @Override
    public void onResultSaved(StatResult result) {
        showZoneResults(this, zoneResultsView, result);
    }

    /** Lists the zone reports of a stored result in the given view, on the UI thread. */
    public static void showZoneResults(final Activity activity, final FrameLayout view, final StatResult result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                StringBuilder report = new StringBuilder();
                for (ZoneResult zoneResult : result.zones.values()) {
                    report.append(zoneResult.message);
                }
                TextView text = new TextView(activity);
                text.setText(report.toString());
                view.removeAllViews();
                view.addView(text);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setScanning(final boolean scanning) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onDetectionStarted() {
        setScanning(true);
    }

    @Override
    public void onDetectionFinished() {
        setScanning(false);
    }

    /** A zone refused the capture; the task shows why, and its preview restart resumes scanning. */
    @Override
    public void onDetectionCancelled() {
        setScanning(false);
    }

    /** No combination matched: scanning goes on. */
    @Override
    public void onPreviewRestart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resumeScanning();
            }
        });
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
