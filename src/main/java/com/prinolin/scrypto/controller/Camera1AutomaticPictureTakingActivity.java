/*
 * Runs a Camera1 auto-capture screen: onResume opens and configures the camera, registers each
 * trigger zone's descriptor with the AI engine and starts autoCaptureTask, which polls every 500
 * ms on scanHandler and requests autofocus. Preview frames whose length matches the preview buffer
 * are analysed and handed, one at a time, to the worker queue. A successful autofocus, or the end
 * of countdownTimer, calls computeCropRegion, which unions the matched descriptor bounds, adds a
 * margin and stores a CropRegion before takePicture. The captured bitmap comes back through
 * onBitmapCropped, where the region is scaled into picture pixels, and then onPictureTaken hands
 * it to processCapture. The atomic flags captureInProgress, focusInProgress and analyzing, plus
 * frameHistory, are shared by these paths and cleared together in resetScanState.
 */
package com.prinolin.scrypto.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import app.common.graphics.util.GraphicsUtils;
import app.scan.core.capture.CaptureListener;
import app.scan.core.capture.PictureHandler;
import app.scan.core.capture.WebLinkClickListener;
import app.scan.detect.CameraScanActivity;
import app.scan.detect.ScanTouchListener;
import app.scan.core.capture.base.ScanSettings;
import app.scan.core.sequence.CaptureSequence;
import c.c.a.storage.BitmapSaveRequest;
import c.c.a.storage.ImageFiles;
import app.scan.core.storage.SaveBitmapsTask;
import app.executor.TaskExecutor;
import app.scan.core.util.CameraSizes;
import app.scan.core.util.PreferenceUtils;
import app.scan.core.util.ScaleTransform;
import app.scan.core.util.SizeRatio;
import app.scan.core.util.StabilityCounter;
import app.scan.core.view.preview.CameraPreview;
import app.scan.core.view.preview.PreviewSurfaceCallback;
import app.scan.core.view.preview.ResultViewListener;
import app.scan.core.view.preview.result.ResultStackView;
import app.scan.core.zone.RecognitionResult;
import app.model.Zone;
import app.scan.core.zone.result.CropRegion;
import app.zone.result.FrameData;
import app.zone.result.LineDetection;
import app.zone.result.MultiZoneResult;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.view.AspectRatioImageView;
import com.prinolin.scrypto.view.videoPreview.DescriptorView;
import com.prinolin.scrypto.view.videoPreview.FocusAreaView;
import com.prinolin.scrypto.view.videoPreview.GuidanceView;
import com.prinolin.scrypto.view.videoPreview.LimitDescriptorAreaView;
import com.opencv.AI;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import scryptoTRACE.codepub.R;

/**
 * Auto-capture activity.
 *
 * Flow:
 * 1) Uses Camera1 for preview.
 * 2) Preview frames are submitted to the descriptor recognition worker.
 * 3) When enough frames are counted or a capture is requested, the crop region is computed
 *    from the matched descriptors.
 * 4) Full-resolution capture, then crop to the computed region.
 */

@SuppressWarnings("deprecation")
public class Camera1AutomaticPictureTakingActivity extends CameraScanActivity implements PreviewSurfaceCallback, ResultViewListener, Camera.PreviewCallback, CaptureListener {


    public static final String TAG = Camera1AutomaticPictureTakingActivity.class.getSimpleName();

    /** Flagged behaviours */
    public static boolean debugDrawMatching = false;
    public static boolean debugDrawDescriptorBorder = false;
    public static boolean debugStoreMotionImages = false;


    /**
     * Set when autoCaptureTask requests a focus and cleared only by resetScanState; while it is
     * set, the task only re-arms once detection is inactive and more than 3000 ms have passed
     * since lastFocusTime.
     */
    public boolean autoCapturePending;
    /**
     * Polling loop on scanHandler that starts a focus at most once every 2500 ms, skipping while a
     * focus or capture is running. The finally block reschedules it every 500 ms while running is
     * true, even if the body throws. It also returns previewBuffer to the camera, which resupplies
     * the buffer when onPreviewFrame returned early without handing its frame back.
     */
    public Runnable autoCaptureTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!autoCapturePending ||
                        (!detectionActive && (System.currentTimeMillis() - lastFocusTime) > 3000)) {

                    if (!focusInProgress.get() &&
                            !captureInProgress.get() &&
                            (System.currentTimeMillis() - lastCaptureTime) > 2500) {

                        requestAutoFocus();
                        autoFocusTriggered = true;
                        autoCapturePending = true;
                        lastCaptureTime = System.currentTimeMillis();
                    }

                    if (previewBuffer != null) {
                        camera.addCallbackBuffer(previewBuffer);
                    }
                }
            } finally {
                if (running.get()) {
                    scanHandler.postDelayed(autoCaptureTask, 500);
                }
            }
        }
    };



    // Counts frames; a capture is allowed once the count reaches its capacity
    public StabilityCounter frameHistory;

    /**
     * Ratios of display size to preview size, computed in onResume; for example, a 1080x1920
     * display over a 1280x720 preview gives X = 0.84375 and Y ≈ 2.667.
     */
    public float previewScaleX;
    public float previewScaleY;


    /**
     * Message code that WeakActivityHandler accepts; the countdown restarts from
     * DEFAULT_SHOWN_COUNTDOWN after reaching zero.
     */
    private static final int UPDATE_COUNTDOWN_MESSAGE = 281;
    private static final int DEFAULT_SHOWN_COUNTDOWN = 3;
    /**
     * Seconds shown on stabilityButton, decremented by updateCountdown and reset to 3 by
     * resetScanState.
     */
    public int countdownSeconds = DEFAULT_SHOWN_COUNTDOWN;
    // Views user guidance
    public TextView textViewDebug;
    public DescriptorView descriptorView;
    public LimitDescriptorAreaView limitDescriptorAreaView;
    public GuidanceView guidanceView;
    public Button stabilityButton;
    public TextView guidanceStatisticsView;
    public TextView intensityRangeLabel;
    public TextView blurText;

    // Timestamps
    public long lastFocusTime = 0L;
    /**
     * Time of the last focus request made by autoCaptureTask, used to keep those requests at least
     * 2500 ms apart.
     */
    public long lastCaptureTime = 0L;
    public long lastResetTime = 0L;

    // Thread barriers
    public AtomicBoolean analyzing = new AtomicBoolean(); // analyze thread barrier
    /**
     * True while a capture is under way; preview frames are then ignored, and computeCropRegion
     * skips its frame-count requirement.
     */
    public AtomicBoolean captureInProgress = new AtomicBoolean();

    /**
     * Descriptor match results read by computeCropRegion; they must be non-null by the time that
     * method passes its guard.
     */
    public MultiZoneResult zoneDescriptors;
    // Image Management & Detection
    public CropRegion cropRegion;
    /**
     * Picture crop made in onBitmapCropped; the previous bitmap is recycled before it is replaced
     * and again in releaseBitmaps.
     */
    public Bitmap croppedBitmap;

    public boolean firstLaunch = true;

    /**
     * Handler created to carry countdownTimer change display
     */
    public final WeakActivityHandler uiHandler = new WeakActivityHandler(this);


    /**
     * Holds the activity only weakly, so pending messages do not keep a finished activity in
     * memory, and ignores every message except UPDATE_COUNTDOWN_MESSAGE.
     */
    public static class WeakActivityHandler extends Handler {
        public final WeakReference<Camera1AutomaticPictureTakingActivity> ref;

        public WeakActivityHandler(Camera1AutomaticPictureTakingActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Camera1AutomaticPictureTakingActivity activity = ref.get();
            if (activity != null && msg.what == UPDATE_COUNTDOWN_MESSAGE) {
                activity.updateCountdown();
            }
        }
    }




    /***** CountDownTimer and Handler methods to display countdown before capture in video mode ****/

    public void updateCountdown() {
        // Starting from 3, the first call shows "2" and schedules a second call 500 ms later,
        // which shows "1"; a later call reaching 0 hides the button and resets the count to 3.
        countdownSeconds--;
        if (countdownSeconds <= 0) {
            stabilityButton.setVisibility(View.INVISIBLE);
            countdownSeconds = DEFAULT_SHOWN_COUNTDOWN;
        } else {
            stabilityButton.setText("" + countdownSeconds);
            if (countdownSeconds == 2) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                }, 500);
            }
        }
    }



    /**
     * Runs for 2500 ms with 500 ms ticks, showing count while it is positive (4, 3, 2, 1) and
     * making the button, guidance and progress views visible. onFinish hides them, resets count to
     * 4 for the next run and then attempts the crop and capture.
     */
    public CountDownTimer countdownTimer = new CountDownTimer(2500, 500) {
        public int count = 4;

        @Override
        public void onTick(long millisUntilFinished) {
            if (count > 0) {
                String t = Integer.toString(count);
                stabilityButton.setText(t);

            }

            count--;

            if (stabilityButton.getVisibility() == View.INVISIBLE) {
                stabilityButton.setVisibility(View.VISIBLE);
            }
            if (guidanceView.getVisibility() == View.INVISIBLE) {
                guidanceView.setVisibility(View.VISIBLE);
            }
            if (progressBar.getVisibility() == View.INVISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onFinish() {
            stabilityButton.setVisibility(View.INVISIBLE);
            guidanceView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            count = 4;
            computeCropRegion();

            this.cancel();
        }
    };



    /**************************************************************************************
     * ************* Overridden methods : CameraScanActivity ************
     */


    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void initResultViews() {
        super.initResultViews();
    }

    @Override
    public String getXmlVersion() {
        return configManager.getXmlVersion();
    }


    @Override
    public void loadPreferences() {
        // Numeric preferences are stored as strings and parsed here, so a non-numeric value makes
        // Integer.valueOf or Float.valueOf throw NumberFormatException.
        minRecognitionLines = Integer.valueOf(preferences.getString("min_recognition_lines", "10"));
        int minimumLinesForRotation = Integer.valueOf(preferences.getString("min_preview_lines", "5"));
        motionSensorThreshold = Float.valueOf(preferences.getString("motion_sensor_threshold", "1.0"));
        debugMode = preferences.getBoolean("debug_mode", false);
        webRedirection = preferences.getBoolean("web_redirection", true);
        showResults = preferences.getBoolean("show_results", false);
        int shiftInLineNeededToMove = Integer.valueOf(preferences.getString("step_detection", "3"));
        shiftThreshold = Float.valueOf(preferences.getString("shift_threshold", "0.3"));
        qualityCheck = preferences.getBoolean("quality_check", true);
        stillImageWhenNoDecoding = preferences.getBoolean("still_image_when_no_decoding", false);
    }


    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showProgressBar() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.INVISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void refreshFlashButton() {
        if (scanResumed && pictureHandled)
            enableButton(flashButton);
    }

    @Override
    public void hideDescriptorView() {
        if (descriptorView != null && descriptorView.getVisibility() == View.VISIBLE) {
            descriptorView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideGuidanceView() {
        if (guidanceView != null && guidanceView.getVisibility() == View.VISIBLE) {
            guidanceView.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public void stopCameraPreview() {
        Camera camera = this.camera;
        if (camera == null)
            return;
        try {
            camera.stopPreview();

        } catch (Exception e) {
            Log.e(TAG, "Error on stop camera preview :", e) ;
        }
    }



    @Override
    public void startCameraPreview() {
        Camera camera = this.camera;
        if (camera == null)
            return;
        try {
            camera.setErrorCallback(this);
            this.camera.setPreviewCallbackWithBuffer(this);
            this.camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error on start camera preview :", e);
        }
    }


    @Override
    public void resizePreview() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        ViewGroup.LayoutParams lp = previewView.getLayoutParams();

        // Scales the preview so that its height fills the screen while keeping its aspect ratio;
        // for example, a 1920 px screen and a 1280x720 preview give a ratio of about 2.667 and a
        // layout of 3413x1920.
        float curRatio = (float) screenHeight / previewSize.height;

        lp.width = (int) (previewSize.width * curRatio);
        lp.height = (int) (previewSize.height * curRatio);


        previewView.setLayoutParams(lp);
    }


    @Override
    public void setPreviewSurface(SurfaceHolder holder) {
        Camera camera = this.camera;
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            Log.e(TAG, "Exception in Holder Camera", exception);
        }
    }

    @Override
    public String getSavedTag() {
        return scannedCode;
    }

    /**
     * Works on the activity's camera field, restoring auto white balance and the exposure
     * compensation chosen in onResume; enableFlash instead uses fluorescent balance and zero
     * compensation.
     */
    @Override
    public void disableFlash(Camera camera) {
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            parameters.setExposureCompensation(exposureCompensation);
            this.camera.setParameters(parameters);
        }
    }

    @Override
    public void enableFlash(Camera camera) {
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
            parameters.setExposureCompensation(0);
            this.camera.setParameters(parameters);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera1_automatic_picture_taking);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        cameraLayout = (RelativeLayout) findViewById(R.id.camera_preview_camera_relative_layout);
        this.resultsView = new ResultStackView((RelativeLayout) this.findViewById(R.id.resultStackedView), 3, this, this);
        // Capacity 15: computeCropRegion refuses to run until frameHistory.count reaches it,
        // unless a capture is already in progress.
        this.frameHistory = new StabilityCounter(15);
        // Init descriptor area view
        focusAreaView = (FocusAreaView) findViewById(R.id.camera_preview_focusarea_view);
        focusAreaView.setVisibility(View.INVISIBLE);

        descriptorView = (DescriptorView) findViewById(R.id.camera_preview_descriptor_view);
        descriptorView.setVisibility(View.INVISIBLE);
        limitDescriptorAreaView = (LimitDescriptorAreaView) findViewById(R.id.camera_preview_limit_descriptor_view);
        limitDescriptorAreaView.setVisibility(View.INVISIBLE);
        guidanceView = (GuidanceView) findViewById(R.id.camera_preview_guidance_view);
        guidanceView.setVisibility(View.INVISIBLE);
        stabilityButton = (Button) findViewById(R.id.stabilityButtonId);
        stabilityButton.setVisibility(View.INVISIBLE);

        debugScrollView = (ScrollView) findViewById(R.id.camera_preview_debug_scroll_view);
        zoneResultsView = (FrameLayout) findViewById(R.id.camera_preview_zoneResultsView);
        zoneResultsView.setVisibility(View.INVISIBLE);

        // Tapping the preview requests a focus only when tap-to-capture is enabled; a successful
        // focus then goes through onAutoFocus to computeCropRegion.
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScanSettings.tapToCaptureEnabled) {
                    requestAutoFocus();
                }
            }
        });

        // Init buttons views
        imageViews = new ArrayList<ImageView>();
        webLinkButton = (ImageView) findViewById(R.id.camera_preview_buttonWebLink);
        imageViews.add(webLinkButton);
        overlayView = (ImageView) findViewById(R.id.camera_preview_overlay_view);
        overlayView.setOnTouchListener(new ScanTouchListener(this));
        imageViews.add(overlayView);
        productPicture = (AspectRatioImageView) findViewById(R.id.product_picture);
        imageViews.add(productPicture);

        flashButton = (ImageButton) findViewById(R.id.flash_button);
        imageViews.add(flashButton);

        guidanceStatisticsView = (TextView) findViewById(R.id.guidanceStatisticsText);

        intensityRangeLabel = (TextView) findViewById(R.id.intensityRangeLabel);
        blurText = (TextView) findViewById(R.id.blur);
        if (debugMode) {
            blurText.setVisibility(View.VISIBLE);
            intensityRangeLabel.setVisibility(View.VISIBLE);
        } else {
            blurText.setVisibility(View.INVISIBLE);
            intensityRangeLabel.setVisibility(View.INVISIBLE);
        }


        brightnessIcon = (AppCompatImageButton) findViewById(R.id.brightnessIconIndicator);
        brightnessText = (TextView) findViewById(R.id.brightnessTextIndicator);

        AppCompatImageButton barcodeIcon = (AppCompatImageButton) findViewById(R.id.barcodeIconIndicator);
        TextView barcodeText = (TextView) findViewById(R.id.barcodeTextIndicator);

        progressBar = (ProgressBar) findViewById(R.id.indeterminate_progressbar);

        hideProgressBar();

        textViewDebug = (TextView) findViewById(R.id.camera_preview_textViewDebug);
        if (debugMode)
            textViewDebug.setVisibility(View.VISIBLE);
        else
            textViewDebug.setVisibility(View.INVISIBLE);

        guidanceStatisticsView.setVisibility(View.INVISIBLE);
        webLinkButton.setVisibility(View.INVISIBLE);

        webLinkButton.setOnClickListener(new WebLinkClickListener(this));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result for VIDEO_REQUEST clears VIDEO_EXECUTION_KEY.
        if (requestCode == VIDEO_REQUEST && resultCode == RESULT_CANCELED) {
            // A cancelled return from VIDEO_REQUEST stores VIDEO_EXECUTION_KEY as false.
            PreferenceUtils.putBoolean(preferences, "VIDEO_EXECUTION_KEY", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResultStackView resultStack = resultsView;
        if (resultStack != null) {
            resultStack.release();
        }
        releaseBitmaps();
        previewBuffer = null;
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Without scan permission the activity reports RESULT_CANCELED and stops before any camera
        // or engine setup.
        if (!canStartScan()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }


        scanMode = 8;
        this.startSensors();


        location = ConfigurationManagerBase.getLocation();
        ai = new AI();
        ai.start();


        ai.setDebugEnabled(false);

        resultCounts = new HashMap<Integer, Integer>();


        // Registers a descriptor only for zones whose type ordinal is 0, 1 or 10 and whose key is
        // positive. descriptorIdsByZone maps zone to descriptor id, and resultCounts maps
        // descriptor id back to zone, which computeCropRegion needs in order to find each zone's
        // descriptorArea.
        for (Map.Entry<Integer, Zone> entry : scanTarget.zones.entrySet()) {

            // pick trigger zone
            int entryType = entry.getValue().type.ordinal();
            if (!(entryType == 1 || entryType == 0 || entryType == 10))
                continue;
            boolean recognizeActivated;
            if (entry.getValue().recognition != null)
                recognizeActivated = true;
            else
                recognizeActivated = false;

            Integer i = entry.getKey();

            // The same preference value is used for every zone and is passed as the descriptor's
            // minimal line count.
            int minimalLineCountForRecognition = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("ratio_variation", "3"));

            if (ai != null && i > 0) {

                // A zone's own shiftThreshold, when present, overrides the global value from
                // loadPreferences.
                float zoneShiftThreshold = shiftThreshold;
                if (scanTarget.zones.get(i).thresholds != null && scanTarget.zones.get(i).thresholds.shiftThreshold != null)
                    zoneShiftThreshold = scanTarget.zones.get(i).thresholds.shiftThreshold;

                int descriptorId = ai.setDescriptor(scanTarget.zones.get(i).descriptor,
                        minimalLineCountForRecognition,
                        zoneShiftThreshold,
                        true, true, recognizeActivated);

                descriptorIdsByZone.put(i, descriptorId);
                resultCounts.put(descriptorId, i);

            }
        }

        if (ai != null)
            ai.resetScanThresholding();

        super.initResultViews();

        configManager.setCurrentStyleMapAndMenu(this);
        menu = configManager.getMenu();

        if (resultsView != null) {
            resultsView.styleMap = (Map) configManager.getMapStyle().get(scanTarget.mapStyleKey);
        }


        initDebugView();

        try {
            // If opening fails, finish is called but the method continues with camera null, so
            // later steps check for null or catch the resulting exception.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "onResume: Error when opening the camera", e);
            finish();
        }

        if (!scanTarget.flashAvailable)
            flashButton.setVisibility(View.INVISIBLE);

        if (flashButton != null && camera != null && camera.getParameters().getFlashMode() != null) {
            enableButton(flashButton);
        } else {
            disableFlashButton(flashButton);
        }


        // camera parameters : skipped when the parameters cannot be read
        cameraParameters:
        {
            // When camera is null or its parameters cannot be read, the whole labelled block is
            // skipped through the break, leaving sizes and buffers unset.
            Camera.Parameters p;
            try {
                p = camera.getParameters();
            } catch (Exception e) {
                break cameraParameters;
            }
            p.setPictureFormat(ImageFormat.JPEG);
            p.setJpegQuality(100);
            // An ISO of 0 selects "auto". HTC and LGE devices receive the value with an "ISO"
            // prefix, such as "ISO200", and other devices receive the bare number.
            int isoValue = Integer.valueOf(preferences.getString("iso_value", "200"));
            if (isoValue == 0) {
                p.set("iso", "auto");
            } else {
                // special case for HTC and LG devices
                if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("htc") || Build.MANUFACTURER.toLowerCase(Locale.US).equals("lge")) {
                    p.set("iso", "ISO" + isoValue);
                } else {
                    p.set("iso", isoValue);
                }
            }
            p.setFocusMode("auto");

            for (int[] fpsRange : p.getSupportedPreviewFpsRange()) {
                int minFps = fpsRange[0];
                int maxFps = fpsRange[1];
            }

            // Preview and picture sizes are grouped by aspect ratio, and CameraSizes.selectSizes
            // picks one of each, so the preview-to-picture scaling in onBitmapCropped works from
            // the chosen pair.
            Map<SizeRatio, List<CameraSizes.SizeEntry>> pictureSizeListRatio = CameraSizes.groupByRatio(CameraSizes.toSizeList(p.getSupportedPictureSizes()));

            CameraSizes.SizeSelection previewSizeSelected = CameraSizes.selectSizes(
                    CameraSizes.groupByRatio(CameraSizes.toSizeList(p.getSupportedPreviewSizes())), pictureSizeListRatio);


            previewSize = camera.new Size(previewSizeSelected.preview.width, previewSizeSelected.preview.height);
            pictureSize = camera.new Size(previewSizeSelected.picture.width, previewSizeSelected.picture.height);
            previewBufferSize = CameraSizes.bufferSize(previewSize.width, previewSize.height, p.getPreviewFormat());


            // The buffer is allocated only once and kept across resumes; onPreviewFrame analyses
            // only frames whose length equals previewBufferSize.
            if (previewBuffer == null)
                previewBuffer = new byte[previewBufferSize];




            p.setPictureSize(pictureSize.width, pictureSize.height);
            p.setPreviewSize(previewSize.width, previewSize.height);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);


            previewScaleY = (float) size.y / previewSize.height;
            previewScaleX = (float) size.x / previewSize.width;




            int minExposure = p.getMinExposureCompensation();
            int maxExposure = p.getMaxExposureCompensation();
            // Compensation is applied only when both limits are nonzero. The value is a third of
            // the minimum, truncated toward zero: a minimum of -12 gives -3.96, cast to -3.
            boolean exposureSupported = minExposure != 0 && maxExposure != 0;
            if (exposureSupported) {
                int itemToSet = (int) (minExposure * 0.33F);
                exposureCompensation = itemToSet;
                p.setExposureCompensation(itemToSet);
            }


            // Avoid to set parameter when device is not ready (faster device)
            if (camera != null) {
                try {
                    camera.setParameters(p);
                    camera.setErrorCallback(this);
                } catch (Exception e) {
                    Log.w(TAG, "Parameters not set");
                }
            }
        }


        // Any previous preview surface is released and the layout cleared, so exactly one
        // CameraPreview is added at index 0, below the other children.
        if (previewView != null) {
            previewView.release();
            cameraLayout.removeAllViews();
        }

        previewView = new CameraPreview(this, this);
        cameraLayout.addView(previewView, 0);


        flashOn = getIntent().getBooleanExtra("FLASH_STATE", false);

        applyFlash(flashOn, camera);
        updateFlashButton(flashOn, flashButton);

        // Camera1 focus coordinates span -1000 to 1000, so this rectangle covers the central half
        // of the frame in each direction.
        focusArea = new Rect(-500, -500, 500, 500);

        if (camera != null) {
            // A capture sequence that needs a flash picture cannot run on a camera without flash
            // modes, so the activity shows a message and closes.
            if (captureSequence != null && captureSequence.steps.contains(CaptureSequence.Step.PictureWithFlash)
                    && camera.getParameters().getFlashMode() == null) {
                Toast.makeText(this, getText(R.string.info_no_flash_mode_support), Toast.LENGTH_LONG).show();
                finish();
            }
        }


        lastFocusTime = System.currentTimeMillis();

        resetScanState();


        // The first auto-capture poll runs 800 ms after resume, after resetScanState has cleared
        // the barriers and restarted the preview.
        scanHandler.postDelayed(autoCaptureTask, 800);




        // Update bar for indicator
        if (brightnessIndicatorEnabled) {
            // Tapping the brightness icon shows the brightness text and hides it again 3000 ms
            // later through uiHandler.
            brightnessIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View view = getBrightnessTextView(Camera1AutomaticPictureTakingActivity.this);
                    if (!isViewVisible(view)) {
                        view.setVisibility(View.VISIBLE);
                    }
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View view = getBrightnessLabel(Camera1AutomaticPictureTakingActivity.this);

                            if (isViewVisible(view)) {
                                view.setVisibility(View.INVISIBLE);
                            }


                        }
                    }, 3000);
                }
            });

        }


    }


    public static TextView getBrightnessTextView(Camera1AutomaticPictureTakingActivity activity) {
        return activity.brightnessText;
    }

    public static TextView getBrightnessLabel(Camera1AutomaticPictureTakingActivity activity) {
        return activity.brightnessText;
    }

    public static String getScannedCode(Camera1AutomaticPictureTakingActivity activity) {
        return activity.scannedCode;
    }


    @Override
    public void onPause() {
        super.onPause();
        scanHandler.removeCallbacks(autoCaptureTask);

        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        if (camera != null) {
            // The poll is removed first so that it cannot touch the camera after release; the
            // preview is then stopped, the callback cleared and the camera released and nulled.
            camera.cancelAutoFocus();
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        configManager.recycleBitmapInStyleMap();

        releaseBitmaps();

    }


    /**
     * Clears every registered image view and recycles the three held bitmaps, nulling each field
     * so that a repeated call skips them.
     */
    public void releaseBitmaps() {
        if (imageViews != null) {
            for (ImageView view : imageViews) {
                if (view != null) {
                    view.setImageDrawable(null);
                    view.setImageBitmap(null);
                    view.destroyDrawingCache();
                }
            }
        }
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        if (flashBitmap != null && !flashBitmap.isRecycled()) {
            flashBitmap.recycle();
            flashBitmap = null;
        }
        if (pictureBitmap != null && !pictureBitmap.isRecycled()) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }
        releaseViews();
    }


    @Override
    public void resumeScanning() {

        // In single-scan mode without debug results, the result is delivered and the activity
        // closes; otherwise the UI is re-armed and scanning restarts with the stored exposure
        // compensation.
        if (singleScan && !menu.getDebugResult()) {
            deliverResult();
            finish();
        } else {

            scanResumed = true;


            if (pictureHandled)
                enableButton(flashButton);


            if (webLinkButton != null && scannedCode != null && webRedirection) {
                webLinkButton.setVisibility(View.VISIBLE);
            }


            if (camera != null && flashOn)
                applyFlash(true, camera);


            resetResultViews();

            resetScanState();

            startMeasures(exposureCompensation);
        }
    }




    @Override
    public void takePicture() {
        // The capture id is the current time in milliseconds and is reused to name debug image
        // files in onPictureTaken.
        captureId = "" + Calendar.getInstance().getTimeInMillis();
        try {
            PictureHandler eventCallBack = new PictureHandler(
                    this,
                    this,
                    this,
                    captureSequence,
                    pictureOptions,
                    flashPictureOptions,
                    null,
                    captureId,
                    uiHandler,
                    debugMode,
                    scanTarget.name);


            camera.takePicture(shutterCallback, null, eventCallBack);

        } catch (RuntimeException e) {
            Log.e(TAG, "Error on takePicture", e);
        }
    }



    /**
     * Reinitializes scan state (views, timestamps, barriers).
     */
    public final void resetScanState() {
        // No display to child intermediate views

        zoneResultsView.setVisibility(View.INVISIBLE);
        // Hides the intermediate views and restarts the preview before clearing the flags, so
        // scanning resumes from an empty state.
        textViewDebug.setVisibility(View.INVISIBLE);

        guidanceView.setVisibility(View.INVISIBLE);
        guidanceView.active = false;
        stabilityButton.setVisibility(View.INVISIBLE);
        countdownSeconds = DEFAULT_SHOWN_COUNTDOWN;
        focusAreaView.setVisibility(View.INVISIBLE);
        descriptorView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.VISIBLE);
        focusArea = new Rect(-500, -500, 500, 500);
        startCameraPreview();

        previewActive.set(true);  // to validate capture in video preview mode

        // The capture sequence is reset and sent its Start event before any new capture can begin.
        captureSequence.reset();
        captureSequence.tracker.onEvent(CaptureSequence.Event.Start);

        // Zeroing the count means computeCropRegion again waits for 15 counted frames unless a
        // capture is in progress.
        frameHistory.count = 0;
        lastFocusTime = System.currentTimeMillis();

        autoCapturePending = false;

        // Clears all three barriers, including analyzing, which is the only place in this class
        // that releases the guard set by computeCropRegion.
        focusInProgress.set(false);
        analyzing.set(false);
        lastResetTime = System.currentTimeMillis();
        captureInProgress.set(false);

    }

    /**
     * XOR with true toggles the flash state, and the button image and camera parameters are
     * updated to match.
     */
    public void flashButtonPressed(View view) {
        flashOn ^= true;
        updateFlashButton(flashOn, flashButton);
        applyFlash(flashOn, camera);
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A failed focus restarts scanning only when a focus was in progress; a successful focus
        // attempts the crop and capture, which may still return early on its guards.
        if (!success) {
            if (focusInProgress.get()) {
                resumeScanning();
            }
        } else {
            computeCropRegion();
        }
    }



    /**
     * @param data preview frame data
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {


        // A null frame returns without handing a buffer back to the camera.
        if (data == null) {

            Log.w(TAG, "DATA NULL");
            return;
        }

        // Frames of any other length are not analysed but still have their buffer returned; frames
        // arriving during a capture or focus return early without it.
        if (data.length == previewBufferSize) {

            // Do not keep work on image if capture process occur
            if (captureInProgress.get())
                return;

            if (focusInProgress.get()) {
                return;
            }

            // compareAndSet admits a frame to frameQueue only while processing is false and sets
            // it to true, so at most one frame is handed over until processing becomes false
            // again.
            analyzePreviewFrame(data, camera.getParameters().getPreviewSize());
            try {
                if (processing.compareAndSet(false, true)) {
                    FrameData frame = new FrameData(data, previewSize.width, previewSize.height, null, false);
                    frameQueue.put(frame);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to submit new frames to worker", e);
            }

        }
        // must return new buffer to camera class after use
        camera.addCallbackBuffer(data);



    }


    /**
     * Computes the crop region from the matched descriptors, then takes the picture.
     */
    public final void computeCropRegion() {
        // Returns unless frameHistory is full or a capture is in progress. getAndSet then lets
        // exactly one caller through until resetScanState clears analyzing; when the frame check
        // already fails, the flag is left untouched.
        if ((frameHistory.count < frameHistory.capacity && !captureInProgress.get()) || analyzing.getAndSet(true)) return;

        disableFlashButton(flashButton);

        MultiZoneResult descriptorMatchResults = this.zoneDescriptors;

        // STEP 1: Compute bounding box from successful matches
        Vector<RectF> descriptorBounds = new Vector<RectF>();
        // Starts with every registered descriptor id and removes each one that is detected,
        // leaving the unmatched ids whose areas are estimated below.
        HashSet<Integer> failedSetId = new HashSet<>();

        for (Integer descriptorId : descriptorIdsByZone.values()) {
            failedSetId.add(descriptorId);
        }

        RectF descriptorRegion = null;
        ScaleTransform reconstructionTransform = null;


        // Each detected match adds its bounds; the first detected match whose zone has a
        // descriptorArea also defines the transform from descriptor coordinates to preview pixels.
        for (LineDetection match : descriptorMatchResults.myListOfDescriptorProperties) {
            if (match.detected) {
                match.getBounds().toString();
                descriptorBounds.add(match.getBounds());
                failedSetId.remove(match.descriptorId);

                if (reconstructionTransform == null) {

                    int zoneIdForParameters = resultCounts.get(match.descriptorId).intValue();

                    String stringDescriptor = scanTarget.zones.get(zoneIdForParameters).descriptorArea;
                    if (stringDescriptor != null) {
                        RectF descriptorSize = GraphicsUtils.parseRect(stringDescriptor);
                        RectF matchBounds = match.getBounds();
                        // scale and offset mapping the descriptor area onto the matched zone
                        PointF descriptorTopLeft = new PointF(descriptorSize.left, descriptorSize.top);
                        PointF descriptorBottomRight = new PointF(descriptorSize.right, descriptorSize.bottom);
                        // Scale is the matched size divided by the descriptor size, and the offset
                        // places the descriptor's top-left on the match's top-left. For example,
                        // area (100,50,300,150) matched at (220,130,620,330) gives a scale of 2 on
                        // both axes and an offset of (20,30).
                        float scaleX = matchBounds.width() / (descriptorBottomRight.x - descriptorTopLeft.x);
                        float scaleY = matchBounds.height() / (descriptorBottomRight.y - descriptorTopLeft.y);
                        PointF offset = new PointF(matchBounds.left - descriptorTopLeft.x * scaleX,
                                matchBounds.top - descriptorTopLeft.y * scaleY);
                        reconstructionTransform = new ScaleTransform(offset, scaleX, scaleY);
                    }
                }

            }
        }

        // Estimate the area of descriptors that were not matched
        if (reconstructionTransform != null) {
            // Without a transform, meaning no detected zone had a descriptorArea, unmatched
            // descriptors add nothing.
            for (Integer failedId : failedSetId) {
                int zoneId = resultCounts.get(failedId).intValue();
                String stringDescriptor = scanTarget.zones.get(zoneId).descriptorArea;
                if (stringDescriptor != null) {

                    RectF descriptorSize = GraphicsUtils.parseRect(stringDescriptor);
                    PointF descriptorMax = new PointF(descriptorSize.left, descriptorSize.top);
                    PointF descriptorMin = new PointF(descriptorSize.right, descriptorSize.bottom);
                    // Maps the area's left/top and right/bottom corners through the transform;
                    // with the example above, area (400,50,500,150) becomes (820,130,1020,330).
                    RectF descriptorRect = new RectF(
                            reconstructionTransform.offset.x + reconstructionTransform.scaleX * descriptorMax.x,
                            reconstructionTransform.offset.y + reconstructionTransform.scaleY * descriptorMax.y,
                            reconstructionTransform.offset.x + reconstructionTransform.scaleX * descriptorMin.x,
                            reconstructionTransform.offset.y + reconstructionTransform.scaleY * descriptorMin.y
                    );

                    descriptorBounds.add(descriptorRect);
                }
            }
        }

        // Union all descriptor bounding boxes
        if (!descriptorBounds.isEmpty()) {
            // RectF.union grows the first rectangle in place to cover each of the others.
            descriptorRegion = descriptorBounds.firstElement();
            for (int i = 1; i < descriptorBounds.size(); i++) {
                descriptorRegion.union(descriptorBounds.elementAt(i));
            }
        }
        // With no rectangles at all, the whole preview frame is used.
        if (descriptorRegion == null) {
            descriptorRegion = new RectF(0, 0, previewSize.width, previewSize.height);
        }

        // STEP 2: Add margin to ensure complete descriptor capture
        final int marginPx = 150;
        int imageWidthPx = previewSize.width;
        int imageHeightPx = previewSize.height;

        // Each side is pushed out by 150 px and clamped to the preview; for example,
        // (20,130,1020,330) in a 1280x720 preview becomes (0,0,1170,480).
        float left = Math.max(0, descriptorRegion.left - marginPx);
        float top = Math.max(0, descriptorRegion.top - marginPx);
        float right = Math.min(imageWidthPx, descriptorRegion.right + marginPx);
        float bottom = Math.min(imageHeightPx, descriptorRegion.bottom + marginPx);


        RectF finalRegion = new RectF(left, top, right, bottom); // pixels


        // STEP 3: Image center relative to the region's top-left corner, in pixels
        int regionCenterX = (int) (imageWidthPx / 2.0F - finalRegion.left);
        // Stores the preview centre relative to the region's top-left, so that onBitmapCropped can
        // place the region around the picture centre; with region (0,0,1170,480) and a 1280x720
        // preview this is (640,360).
        int regionCenterY = (int) (imageHeightPx / 2.0F - finalRegion.top);

        Point regionCenter = new Point(regionCenterX, regionCenterY);
        // cropRegion must be set before takePicture, because onBitmapCropped reads it when the
        // picture arrives.
        CropRegion cropRegionResult = new CropRegion(finalRegion, regionCenter);
        // STEP 4: Store the computed cropRegion object globally
        this.cropRegion = cropRegionResult;

        if (webLinkButton != null) {
            webLinkButton.setVisibility(View.INVISIBLE);
        }
        // STEP 5: Delay capture for 300ms on some devices
        if (!captureInProgress.get() && (Build.MANUFACTURER.compareTo("HUAWEI") == 0 || Build.MANUFACTURER.compareTo("Xiaomi") == 0)) {
            // On HUAWEI and Xiaomi devices, unless a capture is already in progress, the shot is
            // posted 300 ms later on a Handler bound to the calling thread's looper; otherwise it
            // is taken at once.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePicture();
                }
            }, 300);
        }
        else
            // STEP 6: Actually ask the camera to shoot.
            takePicture();

    }




    /**
     * @param croppedImage captured bitmap image
     */

    @Override
    public void onBitmapCropped(Bitmap croppedImage) {
        // Step 1. Keep the captured bitmap
        this.pictureBitmap = croppedImage;

        // All crop values are in preview pixels and are scaled here by the picture-to-preview
        // ratio of each axis.
        Camera.Size csize = previewSize;

        int adjustedOriginalImageWidth = croppedImage.getWidth();
        int adjustedOriginalImageHeight = croppedImage.getHeight();

        // Step 2. Calculating the scale ratio between preview and picture
        float yRatio = (float) adjustedOriginalImageHeight / csize.height;
        // For example, a 4000x3000 picture over a 1280x960 preview gives a ratio of 3.125 on both
        // axes.
        float xRatio = (float) adjustedOriginalImageWidth / csize.width;

        // Step 3. Calculates where the crop region starts in the picture
        float cropLeft  = adjustedOriginalImageWidth / 2 - (float) cropRegion.center.x * xRatio;
        // The crop start is the picture centre, using integer halves, minus the scaled region
        // centre. With region centre (640,480) and a ratio of 3.125, this gives 2000 - 2000 = 0
        // and 1500 - 1500 = 0.
        float cropTop   = adjustedOriginalImageHeight / 2 - (float) cropRegion.center.y * yRatio;

        // Step 4. Calculates the new dimensions of the cropped zone, scaled
        int width       = (int) (cropRegion.area.width()  * xRatio);
        // The region size scaled to picture pixels; for example, a 1170x480 region becomes
        // 3656x1500.
        int height      = (int) (cropRegion.area.height() * yRatio);


        // Conditional check
        if (cropLeft < 0) cropLeft = 0;
        // Negative starts are clamped to 0, and width and height are trimmed so the rectangle
        // stays inside the picture, which Bitmap.createBitmap requires.
        if (cropTop < 0) cropTop = 0;
        if (width + cropLeft > (float) adjustedOriginalImageWidth) width = adjustedOriginalImageWidth - (int) cropLeft;
        if (height + cropTop > (float) adjustedOriginalImageHeight) height = adjustedOriginalImageHeight - (int) cropTop;

        RectF croppedRect =
                new RectF(cropLeft, cropTop, width + cropLeft,
                          height + cropTop
                );



        // The previous crop is recycled before the field is replaced, so only one crop bitmap is
        // held at a time.
        if (this.croppedBitmap != null && !this.croppedBitmap.isRecycled()) {
            this.croppedBitmap.recycle();
        }
        this.croppedBitmap = Bitmap.createBitmap(croppedImage, (int) croppedRect.left, (int) croppedRect.top,
                (int) croppedRect.width(), (int) croppedRect.height());

    }


    @Override
    public void prepareBitmapOptions() {
        // Decode options reuse a preallocated bitmap of the full picture size through inBitmap, at
        // a sample size of 1.
        if (ai != null) {
            ai.setImageSizes(previewSize.width, previewSize.height);
        }
        pictureOptions = new BitmapFactory.Options();
        pictureOptions.inPreferredConfig = ScanSettings.pictureConfig;
        pictureOptions.inSampleSize = 1;

        pictureOptions.inBitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height, ScanSettings.pictureConfig);

        // A second, separate bitmap is allocated only when the capture sequence includes a flash
        // picture.
        if (captureSequence.steps.contains(CaptureSequence.Step.PictureWithFlash)) {
            flashPictureOptions = new BitmapFactory.Options();
            flashPictureOptions.inPreferredConfig = ScanSettings.flashPictureConfig;
            flashPictureOptions.inSampleSize = 1;
            flashPictureOptions.inBitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height, ScanSettings.flashPictureConfig);
        }

    }


    @Override
    public void showProductPicture(Bitmap bitmap) {
        if (bitmap != null) {
            // Bitmaps that are not already 267x200 are scaled to that size before display; a null
            // bitmap hides the view instead.
            Bitmap scaled = bitmap.getWidth() != 267 || bitmap.getHeight() != 200
                    ? GraphicsUtils.scaleBitmap(bitmap, 267, 200)
                    : bitmap;
            productPicture.setImageBitmap(scaled);
        } else {
            productPicture.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets previewActive, which resetScanState also sets to true so that a capture can be
     * validated in preview mode.
     */
    @Override
    public void setCaptureValidated(boolean validated) {
        previewActive.set(validated);
    }

    @Override
    public void setFlashBitmap(Bitmap bitmap) {
        this.flashBitmap = bitmap;
    }


    @Override
    public void onPictureTaken(Camera camera, String pictureCaptureId, CaptureSequence sequence) {

        // Marks the picture as handled and the scan as not resumed; refreshFlashButton and
        // resumeScanning re-enable the flash button only while pictureHandled is true.
        pictureHandled = true;
        scanResumed = false;
        if (debugMode) {
            try {
                // Debug mode creates the image files, and only the crop is queued for saving as
                // PNG, whose compression ignores the quality value of 100.
                ImageFiles.createImageFile(this, "stcode", "image", captureId, scanTarget.name + "_CP_", "png");

                File file = ImageFiles.createImageFile(this, "stcode", "image", captureId, scanTarget.name + "_Scrypto_crop", "png");
                ImageFiles.createImageFile(this, "stcode", "image", captureId, scanTarget.name + "_Scrypto_", "png");

                ArrayList<BitmapSaveRequest> saveRequests = new ArrayList<>();

                if (this.croppedBitmap != null) {
                    saveRequests.add(new BitmapSaveRequest(this.croppedBitmap, file, Bitmap.CompressFormat.PNG, 100));

                }

                pictureHandled = false;
                // pictureHandled is cleared before the save task is submitted to TaskExecutor, so
                // the flash button stays disabled in debug mode.
                TaskExecutor.submit(new SaveBitmapsTask(getApplicationContext(), saveCallback, saveRequests, true));


            } catch (IOException e) {
                Log.e(TAG, "Error on filename :", e);
            }
        }


        captureTime = System.currentTimeMillis();
        pauseScan();


        // Recognition uses the crop. The second image is the flash bitmap when the configuration
        // requires a flash capture and the plain picture otherwise, and the full picture is passed
        // as well.
        processCapture(this, getApplicationContext(), camera, this.croppedBitmap,   // Bitmap used for the recognition

                configManager.isCP1FlashRequired() ? flashBitmap : this.pictureBitmap,
                this.pictureBitmap, captureId);



    }


    /**
     * These listener callbacks have empty bodies in this activity, so the matching events have no
     * effect here.
     */
    @Override
    public void onScanStopped() {}

    @Override
    public void onRecognitionResult(RecognitionResult result) {}

    @Override
    public void onPreviewData(byte[] data) {}

    @Override
    public void onStabilityChanged(boolean stable) {}

    @Override
    public void onBarcodeDetected(boolean detected) {}

    @Override
    public void onFocusChanged(boolean focused) {}

    @Override
    public void onGuidanceUpdated() {}

    @Override
    public void onDescriptorLost() {}

    @Override
    public void onMotionDetected() {}

}
