package app.scan.core;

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
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.comparator.DetectionCallback;
import app.comparator.DetectionTask;
import app.detection.online.OnlineRequest;
import app.fragments.BaseDialogFragment;
import app.fragments.GifDialogFragment;
import app.model.CombinationData;
import app.model.Product;
import app.model.StatResult;
import app.model.UploadItem;
import app.model.Zone;
import app.model.ZoneResult;
import app.model.ZoneType;
import app.scan.core.view.preview.ResultViewListener;
import app.scan.core.view.preview.result.ResultStackView;
import app.scanner.access.permission.PermissionHelper;
import app.scanner.core.activity.BaseActivity;
import app.scanner.core.model.ScanStatus;
import app.scanner.core.sensor.motion.MotionSensorListener;

import com.opencv.AI;
import com.prinolin.scrypto.configuration.Menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import scryptoTRACE.codepub.R;

/**
 * What both camera screens share: the scanned product and its descriptors, the preferences, the
 * picture sizes, the common views, and the DetectionTask that checks a capture with the result it
 * gives. A screen is started with the extras "PRODUCT_ID" (int), "FLASH_STATE" and "SINGLE_SCAN"
 * (booleans); a single scan returns RESULT_OK with the matched "CODE".
 */
@SuppressWarnings("deprecation")
public abstract class CameraActivityBase extends BaseActivity
        implements Camera.AutoFocusCallback, Camera.ErrorCallback, DetectionCallback, ResultViewListener,
        BaseDialogFragment.GifDialogListener {

    public static final String EXTRA_PRODUCT_ID = "PRODUCT_ID";
    public static final String EXTRA_SINGLE_SCAN = "SINGLE_SCAN";
    public static final String EXTRA_CODE = "CODE";

    // Camera sizes
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    public int previewBufferSize;
    public byte[] previewBuffer;
    public Rect focusArea;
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
    public Product scanTarget;
    public Menu menu;
    public Location location;
    public AI ai;
    /** Zone id to the descriptor id the detector gave it. */
    public final Map<Integer, Integer> descriptorIdsByZone = new HashMap<>();
    /** Detector sensitivity in percent. */
    public int sensitivity = 100;
    /** Lines the detector needs in a capture (DetectionTask's mode). */
    public int scanMode = 8;
    /** The capture comes from a button rather than from the preview. */
    public boolean manualMode;
    /** The VeoMark zone whose GIF dialog is open. */
    public Zone veoMarkZone;
    /** Code of the last result, or null. */
    public String scannedCode;
    public BitmapFactory.Options pictureOptions;
    public BitmapFactory.Options flashPictureOptions;
    public Camera.ShutterCallback shutterCallback;

    // Views
    public List<ImageView> imageViews;
    public ImageView webLinkButton;
    public ImageView overlayView;
    public ImageButton flashButton;
    public ScrollView debugScrollView;
    public FrameLayout zoneResultsView;
    public ProgressBar progressBar;
    public ResultStackView resultsView;

    public PermissionHelper permissionHelper;
    public SensorManager sensorManager;
    public MotionSensorListener motionSensorListener;

    /** Reads the screen's preferences into the fields above. */
    public abstract void loadPreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        permissionHelper = new PermissionHelper(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        scanTarget = loadScanTarget();
    }

    /**
     * The product of the intent's PRODUCT_ID, as the configuration describes it, with its stored
     * zones (which carry the descriptor files; the configuration adds their descriptor areas);
     * null when there is none.
     */
    public Product loadScanTarget() {
        int productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        Map<Integer, Product> products = configManager.getProducts();
        Product product = products != null ? products.get(productId) : null;
        if (product != null) {
            Map<Integer, Zone> zones = database.selectZoneDefinitionByProduct(productId);
            if (!zones.isEmpty()) {
                for (Zone zone : zones.values()) {
                    Zone configured = product.zones.get(zone.zoneId);
                    if (configured != null) {
                        zone.descriptorArea = configured.descriptorArea;
                        zone.recognition = configured.recognition;
                    }
                }
                product.zones = zones;
            }
        }
        return product;
    }

    /**
     * Whether the product's captureSettings (comma-separated words) holds the word: "auto" (capture
     * without a detection after a while, or focus after a delay), "tap" (a tap focuses), "steady"
     * (holding still focuses).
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

    public void enableButton(ImageButton button) {
        if (button != null) {
            button.setEnabled(true);
        }
    }

    public void initDebugView() {
        if (debugScrollView != null) {
            debugScrollView.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void updateFlashButton(boolean on, ImageButton button) {
        if (button != null) {
            button.setImageResource(on ? R.drawable.flash_on : R.drawable.flash_off);
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        Log.e(getClass().getSimpleName(), "Camera error " + error);
        finish();
    }

    /** RESULT_OK with the code of the result, RESULT_CANCELED when there is none. */
    public void deliverResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, scannedCode);
        setResult(scannedCode != null ? RESULT_OK : RESULT_CANCELED, data);
    }

    /**
     * Checks a capture with a DetectionTask: recognition is the bitmap the descriptors are read in,
     * second the one CD1 reads, full the whole picture (barcodes, CD2/CD3, the saved JPEG). The
     * online checks use the configuration's account. Without a picture, scanning resumes.
     */
    public void processCapture(Activity activity, Context context, Camera camera, Bitmap recognition,
                               Bitmap second, Bitmap full, String captureId) {
        if (recognition == null || second == null || full == null) {
            Log.w(getClass().getSimpleName(), "No picture for capture " + captureId);
            resumeScanning();
            return;
        }
        onStatusUpdate(ScanStatus.PROCESSING);
        // Each capture is checked on its own picture: the zones start without a reading.
        for (Zone zone : scanTarget.zones.values()) {
            zone.value = null;
            zone.result = new ZoneResult();
        }
        OnlineRequest onlineRequest = new OnlineRequest(this, location, configManager.getUserId(), scanTarget.id,
                configManager.getUsername(), configManager.getPassword(activity), configManager.getAppNumber(activity), false);
        new DetectionTask(this, context, scanTarget, camera, new UploadItem(), ai, database, menu, location,
                (float) sensitivity, 0, showResults, scanMode, descriptorIdsByZone, null, false,
                onlineRequest, manualMode).execute(recognition, second, full);
    }

    // ---- DetectionCallback

    /**
     * For a VeoMark zone, msg is the server's GIF of the mark (Base64): the dialog shows it and the
     * detection's thread waits until it closes; OK makes the zone valid, Cancel or the back key
     * leaves it invalid. Other zones get a toast.
     */
    @Override
    public void showZoneMessage(final String msg, Zone zone) {
        if (zone.type == ZoneType.VEOMARK) {
            veoMarkZone = zone;
            zone.result.valid = false;
            final GifDialogFragment dialog = GifDialogFragment.newInstance(msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show(getFragmentManager(), GifDialogFragment.TAG);
                }
            });
            try {
                dialog.closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CameraActivityBase.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onGifConfirmed() {
        veoMarkZone.result.valid = true;
    }

    @Override
    public void onGifCancelled() {
        veoMarkZone.result.valid = false;
    }

    /** Keeps the code, shows it on the result stack and goes on scanning (or ends a single scan). */
    @Override
    public boolean acceptResult(CombinationData foundCombination) {
        scannedCode = foundCombination.code;
        resultsView.addResult(foundCombination.code);
        onStatusUpdate(ScanStatus.DONE);
        resumeScanning();
        return true;
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        previewActive.set(enabled);
    }

    /** With show_results on, the zone reports of the stored result are listed. */
    @Override
    public void onResultSaved(final StatResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (zoneResultsView == null) {
                    return;
                }
                StringBuilder report = new StringBuilder();
                for (ZoneResult zoneResult : result.zones.values()) {
                    report.append(zoneResult.message);
                }
                TextView text = new TextView(CameraActivityBase.this);
                text.setText(report.toString());
                zoneResultsView.removeAllViews();
                zoneResultsView.addView(text);
                zoneResultsView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setScanning(final boolean scanning) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanning) {
                    showProgressBar();
                } else {
                    hideProgressBar();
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
                onStatusUpdate(ScanStatus.IDLE);
                resumeScanning();
            }
        });
    }

    // ---- hooks for the screens

    public void onStatusUpdate(ScanStatus status) {
    }

    public void onScanningChanged(boolean scanning) {
    }

    public void onLoadingChanged(boolean loading) {
    }

    public void onRecognitionFinished() {
    }
}
