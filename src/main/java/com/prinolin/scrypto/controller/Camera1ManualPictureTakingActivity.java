/*
 * Runs a button-driven still capture with the legacy android.hardware.Camera API. onResume
 * registers zone descriptors with a new AI instance, opens and configures the camera, attaches a
 * CameraPreview and registers an accelerometer listener; onPause releases the camera, sensor
 * listener and bitmaps. A capture starts from the camera button, a tap, the delayed runnable or
 * triggerCapture, all of which request focus. While captureInProgress is true, onAutoFocus calls
 * capturePhoto, whose CapturePictureCallback hands back bitmaps and JPEG bytes through the setters
 * before onScanComplete processes them. restartPreview shows the live preview again and clears
 * captureInProgress, the flag that gates autofocus handling and new triggers.
 */
package com.prinolin.scrypto.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.scanner.core.camera.CapturePictureCallback;
import app.scanner.core.camera.PictureListener;
import app.scanner.core.camera.base.BaseCameraActivity;
import app.scan.core.sequence.CaptureSequence;
import app.scanner.core.model.ScanStatus;
import app.model.ThresholdParameters;
import app.model.Zone;
import app.model.ZoneType;
import app.scanner.core.sensor.MotionListener;
import app.scanner.core.sensor.motion.MotionSensorListener;
import app.scan.core.view.preview.CameraPreview;
import app.scanner.core.ui.preview.PreviewListener;
import app.scan.core.view.preview.result.ResultStackView;
import app.scan.core.util.SizeRatio;
import app.scan.core.util.CameraSizes;
import app.common.graphics.util.GraphicsUtils;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.view.AspectRatioImageView;
import com.opencv.AI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import scryptoTRACE.codepub.R;

/**
 * The activity, flags, bitmaps, buffers and captureProcess used here are not declared in this
 * class, so they come from BaseCameraActivity. This class wires them to its views and camera
 * callbacks, and the atomic flags captureInProgress and previewActive coordinate user input with
 * the camera callbacks.
 */
@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
public class Camera1ManualPictureTakingActivity extends BaseCameraActivity
        implements PreviewListener, Camera.PreviewCallback, PictureListener, MotionListener {

    public static final String TAG = Camera1ManualPictureTakingActivity.class.getSimpleName();

    /**
     * Starts a capture when pressed. It is disabled while a capture runs and enabled again by
     * resetCapture, or by hideButtons and restartPreview once scanCompleted is set.
     */
    public ImageButton cameraButton;

    public TextView debugTitleView;

    public ImageView capturedImageView;

    /**
     * Holds the JPEG bytes handed over through setCapturedImageBytes. decodeCapturedImage reads
     * them and returns at once while they are null.
     */
    public byte[] capturedImageBytes;

    /**
     * Posted with an 800 ms delay in onResume and after each restartPreview when captureAfterDelay
     * is set. It only calls startFocus, and onAutoFocus acts on the focus result only while
     * captureInProgress is true.
     */
    public Runnable autoCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            startFocus();
        }
    };

    @Override
    public void showProgress() {
        // Only an INVISIBLE bar is made VISIBLE, so a bar set to GONE stays hidden.
        if (progressBar != null && progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Loads the current preferences
    @Override
    public void loadPreferences() {

        // Numeric settings are stored as strings and parsed here, so a non-numeric stored value
        // throws NumberFormatException. The defaults are 30 recognition lines, a motion threshold
        // of 1.0 and a shift threshold of 0.1.
        minRecognitionLines = Integer.valueOf(preferences
                .getString("min_recognition_lines", "30"));
        int currentNbPreviewLines = Integer.valueOf(preferences
                .getString("min_preview_lines", "5"));
        motionSensorThreshold = Float.valueOf(preferences
                .getString("motion_sensor_threshold", "1.0"));
        debugMode = preferences.getBoolean("debug_mode", false);
        webRedirection = preferences.getBoolean("web_redirection", true);
        showResults = preferences.getBoolean("show_results", false);
        int currentStepDetection = Integer.valueOf(preferences
                .getString("step_detection", "3"));
        // This global shift threshold is used for each descriptor zone in onResume unless the
        // zone's ThresholdParameters carries its own shiftThreshold.
        shiftThreshold = Float.valueOf(preferences
                .getString("shift_threshold", "0.1"));
        qualityCheck = preferences.getBoolean("quality_check", true);
    }

    @Override
    public void hideButtons() {
        // Enables the camera and flash buttons only when both flags are set. onScanComplete clears
        // previewRestarted and restartPreview sets it, so whichever of the two calls comes last
        // leaves the buttons enabled.
        if (previewRestarted && scanCompleted) {
            enableButton(cameraButton);
            enableButton(flashButton);
        }
    }

    /**
     * Clears the image views and recycles the bitmaps held by the activity.
     */
    public void releaseBitmaps() {
        // The views are cleared before the bitmaps are recycled, so no ImageView is left drawing a
        // recycled bitmap. The isRecycled checks let onPause and onDestroy both call this without
        // recycling a bitmap twice.
        if (imageViews != null) {
            for (ImageView iv : imageViews) {
                if (iv != null) {
                    iv.setImageDrawable(null);
                    iv.setImageBitmap(null);
                    iv.destroyDrawingCache();
                }
            }
        }
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (processedBitmap != null && !processedBitmap.isRecycled()) {
            processedBitmap.recycle();
            processedBitmap = null;
        }
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        clearResultViews();
    }

    /**
     * Restores the buttons, hides the web link, forgets the scanned code and ends the capture.
     */
    public final void resetCapture() {
        // Clearing captureInProgress makes later autofocus callbacks drop out and lets
        // triggerCapture start a new capture.
        captureInProgress.set(false);
        enableButton(flashButton);
        enableButton(cameraButton);
        if (webLinkButton != null) {
            webLinkButton.setVisibility(View.INVISIBLE);
        }
        scannedCode = null;
    }

    @Override
    public void showProductPicture(Bitmap productBitmap) {
        if (productBitmap != null) {
            // A bitmap whose size is not exactly 267 by 200 goes through GraphicsUtils.scaleBitmap
            // with those dimensions. A bitmap of that size is shown as it is, and null hides the
            // view.
            if (productBitmap.getWidth() != 267 ||
                    productBitmap.getHeight() != 200) {
                productBitmap = GraphicsUtils.scaleBitmap(productBitmap, 267, 200);
            }
            productPictureView.setImageBitmap(productBitmap);
            productPictureView.setVisibility(View.VISIBLE);
        } else
            productPictureView.setVisibility(View.INVISIBLE);
    }

    /** {@inheritDoc} */
    @Override
    public void triggerCapture() {
        // The trigger is ignored unless captureWhenSteady is enabled and no capture is already
        // running.
        if (captureWhenSteady && !captureInProgress.get()) {
            startFocus();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getCode() {
        return scannedCode;
    }

    /** Toggles the flash. **/

    public void flashButtonPressed(View v) {
        // The stored state is flipped first, so the button icon and the camera flash mode are both
        // set from the new value.
        flashEnabled = !flashEnabled;

        updateFlashButton(flashEnabled, flashButton);
        applyFlashMode(flashEnabled, activeCamera);
    }


    @Override
    public void decodeCapturedImage() {
        // Decodes in two passes. The first pass, with inJustDecodeBounds, only reads the JPEG's
        // width and height; calculateInSampleSize turns those and the view's current size into a
        // sample size; the second pass decodes the bitmap at that size. A sample size of 4 decodes
        // a 4000x3000 JPEG as 1000x750.
        if (capturedImageBytes == null) return;
        displayOptions.inJustDecodeBounds = true;
        // Resetting inSampleSize before the bounds pass keeps an earlier factor from carrying
        // over, and BitmapFactory treats values below 1 as 1.
        displayOptions.inSampleSize = 0;
        BitmapFactory.decodeByteArray(capturedImageBytes, 0, capturedImageBytes.length, displayOptions);
        displayOptions.inSampleSize = GraphicsUtils.calculateInSampleSize(displayOptions,
                capturedImageView.getWidth(), capturedImageView.getHeight());
        int scaleFactor = displayOptions.inSampleSize;
        displayOptions.inJustDecodeBounds = false;
        // displayOptions has no inBitmap, so every call decodes into a fresh bitmap and the old
        // one is recycled here first.
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
        }
        capturedBitmap = BitmapFactory.decodeByteArray(capturedImageBytes, 0, capturedImageBytes.length,
                displayOptions);
        capturedBitmap.getWidth();
        capturedBitmap.getHeight();
        capturedImageView.setImageBitmap(capturedBitmap);
        capturedImageView.setVisibility(View.VISIBLE);
        // The still image replaces the live preview until restartPreview swaps them back.
        previewLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the camera preview.
     */
    @Override
    public void stopCameraPreview() {
        // Does nothing when no camera is open, and a failure to stop is only logged, so callers
        // carry on.
        if (activeCamera == null) {
            return;
        }

        try {
            activeCamera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error on stop camera preview :", e);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Autofocus results that arrive outside a capture are dropped. A failed focus during a
        // capture ends it and restores the buttons through resetCapture, and no picture is taken.
        if (captureInProgress.get()) {
            if (success) {
                // short pause on HUAWEI devices before the picture is taken
                if (Build.MANUFACTURER.compareTo("HUAWEI") == 0) {
                    // The sleep blocks the thread that delivered the autofocus callback, which
                    // delays takePicture by 300 ms; an interrupt only skips the rest of the wait.
                    // compareTo(...) == 0 is an exact, case-sensitive match, unlike the lowercased
                    // checks in onResume.
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                capturePhoto();
            } else {
                resetCapture();
            }
        }
    }

    /**
     * Binds the views of the layout and sets the click listeners of the web link button,
     * the camera button and the preview.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera1_manual_picture_taking);

        // Keeps the screen on while the activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewLayout = (RelativeLayout) findViewById(R.id.camera_preview_layout);

        // imageViews lists every view whose drawable releaseBitmaps clears, so a new image view
        // must be added here to be cleared as well.
        imageViews = new ArrayList<>();

        overlayView = (ImageView) findViewById(R.id.overlay_view);
        imageViews.add(overlayView);

        capturedImageView = (ImageView) findViewById(R.id.imageView_captured_image);
        imageViews.add(capturedImageView);

        ImageView closePreview = (ImageView) findViewById(R.id.preview_button_close);


        this.webLinkButton =
                (ImageView) this.findViewById(R.id.buttonWebLink);
        imageViews.add(webLinkButton);

        productPictureView = (AspectRatioImageView) findViewById(R.id.product_picture);
        imageViews.add(productPictureView);

        cameraButton = (ImageButton) findViewById(R.id.camera_button);

        flashButton = (ImageButton) findViewById(R.id.flash_button);

        debugScrollView = (ScrollView) findViewById(R.id.camera_preview_debug_scroll_view);
        debugTitleView = (TextView) findViewById(R.id.textViewDebugTitle);
        zoneResultsView = (FrameLayout) findViewById(R.id.camera_preview_zoneResultsView);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        final RelativeLayout relativeStackedResultsView =
                (RelativeLayout) findViewById(R.id.resultStackedView);
        resultsView = new ResultStackView(relativeStackedResultsView,
                3, this, this);


        this.webLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only while a code is stored. resetCapture sets scannedCode to
                // null.
                if (getScannedCode(Camera1ManualPictureTakingActivity.this) != null) {
                    openWebLink(scannedCode);
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored unless the preview is active, so a press while the still
                // image is shown does nothing. The sequence is reset and sent its Start event
                // first, so tracker.current() reflects the new sequence when the PictureWithFlash
                // step is checked.
                if (getPreviewActiveFlag(Camera1ManualPictureTakingActivity.this).get()) {
                    disableButton(cameraButton);
                    disableButton(flashButton);
                    webLinkButton.setVisibility(View.INVISIBLE);
                    captureProcess.reset();
                    captureProcess.tracker
                            .onEvent(CaptureSequence.Event.Start);
                    originalBitmap = null;
                    processedBitmap = null;
                    try {

                        if (activeCamera != null) {
                            // In buffered mode the camera delivers frames only into buffers queued
                            // with addCallbackBuffer. previewBuffer is queued once here, and
                            // onPreviewFrame queues it again after each frame.
                            activeCamera.setPreviewCallbackWithBuffer(Camera1ManualPictureTakingActivity.this);
                            if (captureProcess.tracker.current() == CaptureSequence.Step.PictureWithFlash) {
                                turnOnFlash(activeCamera);
                            }
                            activeCamera.addCallbackBuffer(previewBuffer);
                            // captureInProgress is set before startFocus so that the coming
                            // onAutoFocus result is accepted and not dropped.
                            captureInProgress.set(true);
                            startFocus();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error on start capture :", e);
                        resetCapture();
                    }
                }
            }
        });

        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap-to-capture only requests focus; unlike the camera button, it does not set
                // captureInProgress here.
                if (captureOnTap)
                    startFocus();
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Unlike onPause, this also releases the results view and drops the preview buffer.
        super.onDestroy();
        if (resultsView != null) {
            resultsView.release();
        }
        releaseBitmaps();
        previewBuffer = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // The accelerometer listener is unregistered before the camera is released, and the camera
        // is fully released rather than only stopped, because onResume calls Camera.open again and
        // opening a camera that is still held throws.
        sensorManager.unregisterListener(motionSensorListener);

        if (cameraPreview != null) {
            cameraPreview.release();
        }
        if (activeCamera != null) {
            activeCamera.cancelAutoFocus();
            activeCamera.stopPreview();
            // Clearing the preview callback detaches the activity from frame delivery before
            // release.
            activeCamera.setPreviewCallback(null);
            activeCamera.release();
            activeCamera = null;
        }

        // The bitmaps in the style map are recycled here, and onResume sets the style map and menu
        // again.
        configManager.recycleBitmapInStyleMap();
        releaseBitmaps();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {

        // Only frames whose length equals the size computed in onResume are processed. The buffer
        // is queued again in every case, because in buffered mode a camera with no queued buffer
        // drops the following frames.
        if (frame.length == previewBufferSize) {
            processPreviewFrame(frame, camera.getParameters().getPreviewSize());
        }

        camera.addCallbackBuffer(frame);
    }

    /**
     * Performs the setup.
     * <p>
     * It registers the zone descriptors in the detector and configures the Camera with
     * {@link Camera.Parameters}, such as the {@link Camera.Size} or the type of
     * {@link Camera.Parameters#setPictureFormat(int)} used. The ISO value is written in another
     * form on HTC and LGE phones ({@link Build#MANUFACTURER}).
     * <p>
     * It also applies the flash state passed to the activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing is set up until every permission is granted.
        if (!permissionHelper.allGranted()) {
            return;
        }

        progressBar.setVisibility(View.INVISIBLE);

        webLinkButton.setVisibility(View.INVISIBLE);
        flashButton.setEnabled(true);

        if (debugMode) {
            debugTitleView.setVisibility(View.VISIBLE);
        }
        else {
            debugTitleView.setVisibility(View.INVISIBLE);
        }

        // An invalid configuration ends the activity with RESULT_CANCELED before any camera is
        // opened.
        if (!isConfigurationValid()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        loadConfiguration();

        location = ConfigurationManagerBase.getLocation();

        configManager.setCurrentStyleMapAndMenu(this);
        menu = configManager.getMenu();

        // The results view gets the style map stored under scanTarget.mapStyleKey; the raw Map
        // cast skips generic type checks.
        if (resultsView != null)
            resultsView
                    .styleMap = (Map) configManager.getMapStyle().get(scanTarget.mapStyleKey);

        initializeViews();

        // A new AI instance is created on every resume. Each qualifying zone's descriptor is
        // registered with it, and the returned id is stored under the zone's zoneId in
        // descriptorIdsByZone.
        ai = new AI();
        ai.start();
        ai.setDebugEnabled(false);
        setupDetector();
        Map<Integer, Zone> zones = scanTarget.zones;

        // The value stored under the key ratio_variation (default "3") is passed as the line-count
        // argument of setDescriptor for every zone.
        int minimalLineCountForRecognition =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("ratio_variation", "3"));

        for (Map.Entry<Integer, Zone> entry : zones.entrySet()) {
            Zone zone= entry.getValue();
            // Only DESCRIPTOR, PRESENCE_ONLY and CDS zones that have a descriptor are registered,
            // and other zones get no id. A zone's own shiftThreshold overrides the global one:
            // with a global 0.1 and a zone value of 0.25, 0.25 is registered, while a zone with
            // null thresholds keeps 0.1.
            if ((zone.type== ZoneType.DESCRIPTOR || zone.type==ZoneType.PRESENCE_ONLY || zone.type==ZoneType.CDS) && zone.descriptor != null) {
                byte[] desc= zone.descriptor;
                float shift=shiftThreshold;
                ThresholdParameters tp = zone.thresholds;
                if(tp != null) {
                    if(tp.shiftThreshold != null) shift = tp.shiftThreshold;
                }

                int descriptorId = ai.setDescriptor(desc,minimalLineCountForRecognition, shift, false, true, false);
                descriptorIdsByZone.put(zone.zoneId,descriptorId);
            }
        }

        frameCount = 0;
        // Camera.open() opens the first back-facing camera and returns null on a device without
        // one. In that case getParameters below throws, the exception is caught, and parameters
        // stays null.
        activeCamera = Camera.open();

        Camera.Parameters parameters=null;
        try {
            parameters = activeCamera.getParameters();
        } catch (Exception e1) {
            // the camera is left unconfigured
        }

        // Configuration runs only when the parameters could be read; otherwise the camera keeps
        // its defaults and previewSize, pictureSize and the buffer are left as they were.
        if (parameters != null) {
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            int isoValue =
                    Integer.valueOf(preferences.getString("iso_value", "200"));
            // An ISO value of 0 selects automatic ISO. For the two manufacturers matched
            // case-insensitively below, the value gets an "ISO" prefix, so 200 is sent as
            // "ISO200"; on other devices it is sent as the number 200.
            if (isoValue == 0)
                parameters.set("iso", "auto");
            else {
                if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("htc") ||
                        Build.MANUFACTURER.toLowerCase(Locale.US).equals("lge")) {
                    parameters.set("iso", "ISO" + isoValue);
                }
                else {
                    parameters.set("iso", isoValue);
                }
            }
            int exposureCompensation =
                    Integer.valueOf(preferences.getString(
                            "exposure_compensation", "0"));
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            if (debugMode) {
                Toast.makeText(
                        this,
                        " Min exposure :" + minExposureCompensation
                                + " / Max exposure :"
                                + maxExposureCompensation, Toast.LENGTH_LONG).show();
            }
            // The preference is applied only when the device reports a non-zero range and the
            // value lies within it. With a range of -2 to 2, a setting of 3 is ignored, and a
            // device reporting 0 to 0 never gets a compensation value.
            if ((minExposureCompensation != 0 ||
                    maxExposureCompensation != 0) &&
                    exposureCompensation <= maxExposureCompensation &&
                    exposureCompensation >= minExposureCompensation) {
                parameters.setExposureCompensation(exposureCompensation);
            }
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // The supported picture and preview sizes are grouped by aspect ratio, and
            // CameraSizes.selectSizes picks one preview size and one picture size from those
            // groups.
            Map<SizeRatio,
                    List<CameraSizes.SizeEntry>> sortedPictureSizesMap =
                    CameraSizes.groupByRatio(CameraSizes.toSizeList(parameters.getSupportedPictureSizes()));
            Map<SizeRatio,
                    List<CameraSizes.SizeEntry>> sortedPreviewSizesMap =
                    CameraSizes.groupByRatio(CameraSizes.toSizeList(parameters.getSupportedPreviewSizes()));
            CameraSizes.SizeSelection optimizedSizes = CameraSizes.selectSizes(sortedPreviewSizesMap,
                    sortedPictureSizesMap);
            CameraSizes.SizeEntry selectedPreviewSize = optimizedSizes.preview;
            previewSize =
                    activeCamera.new Size(selectedPreviewSize.width,
                            selectedPreviewSize.height);
            CameraSizes.SizeEntry selectedPictureSize = optimizedSizes.picture;
            pictureSize =
                    activeCamera.new Size(selectedPictureSize.width,
                            selectedPictureSize.height);
            // The buffer size comes from the chosen preview size and the camera's current preview
            // format. onPreviewFrame compares each frame's length against it.
            previewBufferSize =
                    CameraSizes.bufferSize(previewSize.width,
                            previewSize.height,
                            parameters.getPreviewFormat());
            // An existing buffer is kept across resumes, and only a missing one is allocated with
            // the newly computed size.
            if (previewBuffer == null) {
                previewBuffer = new byte[previewBufferSize];
            }

            parameters.setPictureSize(
                    pictureSize.width,
                    pictureSize.height);
            parameters.setPreviewSize(
                    previewSize.width,
                    previewSize.height);
            adjustPreviewLayout();

            if (activeCamera != null) {
                try {

                    // setParameters throws when the driver rejects a value; the failure is only
                    // logged as a warning.
                    activeCamera.setParameters(parameters);
                    activeCamera.setErrorCallback(this);
                } catch (Exception e) {
                    Log.w(TAG, "Parameters not set");
                }
            }

            // getFlashMode returns null when the camera has no flash, so the flash button is
            // hidden in that case.
            if (parameters.getFlashMode() == null) {
                flashButton.setVisibility(View.INVISIBLE);
            }
            else {
                flashButton.setVisibility(View.VISIBLE);
            }
        }

        // Any preview view from an earlier resume is released and removed, so the layout holds one
        // CameraPreview. The new view is inserted at index 0 and is drawn beneath the overlay and
        // buttons.
        if (cameraPreview != null) {
            cameraPreview.release();
            previewLayout.removeView(cameraPreview);
        }

        RelativeLayout.LayoutParams cameraPreviewLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        cameraPreview = new CameraPreview(this, this);
        cameraPreview
                .setLayoutParams(cameraPreviewLayoutParams);
        previewLayout.addView(cameraPreview, 0);

        // The flash state is read from the FLASH_STATE intent extra, default false, on every
        // resume, which replaces the last toggle. A target without flash hides the button, but the
        // extra is still applied to the camera.
        flashEnabled = getIntent().getBooleanExtra("FLASH_STATE", false);
        if (!scanTarget.flashAvailable) {
            flashButton.setVisibility(View.INVISIBLE);
        }
        applyFlashMode(flashEnabled, activeCamera);
        updateFlashButton(flashEnabled, flashButton);

        // Camera focus areas use coordinates from -1000 to 1000 on each axis, so this rectangle
        // covers the central half of the frame in both width and height.
        focusArea =
                new Rect(-500,
                        -500,
                        500, 500);

        if (captureAfterDelay) {
            handler.postDelayed(autoCaptureRunnable, 800);
        }

        // The motion listener uses the threshold loaded from preferences and is registered on the
        // default accelerometer at the normal rate; onPause unregisters it.
        motionSensorListener = new MotionSensorListener(this, motionSensorThreshold);

        Sensor sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(motionSensorListener, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void startCameraPreview() {
        if (activeCamera == null) {
            return;
        }

        try {
            activeCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error on start camera preview :", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resizePreviewLayout() {
        // Scales the preview view so its height equals the screen height while keeping the
        // preview's aspect ratio. A 1280x720 preview on a screen 1920 pixels high gives a ratio of
        // 2.666..., so the view becomes 3413x1920 and may be wider than the screen. previewSize
        // must already be set by onResume.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        ((WindowManager) getApplicationContext()
                .getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);
        int heightScreen = displaymetrics.heightPixels;

        ViewGroup.LayoutParams params =
                cameraPreview.getLayoutParams();

        float ratio = (float) heightScreen / previewSize.height;
        params.width =
                (int) (previewSize.width * ratio);
        params.height =
                (int) (previewSize.height * ratio);

        cameraPreview
                .setLayoutParams(params);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void capturePhoto() {
        // The capture time in milliseconds is stored as a string and passed both to the picture
        // callback and to processCapture in onScanComplete. Frame callbacks are switched off
        // first, so preview processing does not overlap the still capture.
        captureTimestamp = "" + Calendar.getInstance()
                .getTimeInMillis();
        if (activeCamera != null) {
            activeCamera.setPreviewCallbackWithBuffer(null);
        }
        try {
            // Only the JPEG callback is supplied, and the raw callback slot is null.
            // CapturePictureCallback receives the options objects built by allocateBitmapOptions
            // along with captureProcess and the timestamp.
            activeCamera.takePicture(shutterCallback,
                    null,
                    new CapturePictureCallback(this, this,null, captureProcess, pictureOptions, flashPictureOptions,
                            displayOptions, captureTimestamp,null,debugMode,scanTarget.captureSettings));
        } catch (RuntimeException e) {
            // takePicture throws a RuntimeException when the camera cannot take the picture. A
            // null activeCamera also lands here, because NullPointerException is a
            // RuntimeException. Either way the capture ends and the buttons are restored.
            resetCapture();
        }
    }

    @Override
    public String getXmlVersion() {
        return configManager.getXmlVersion();
    }


    @Override
    public void bindPreviewHolder(SurfaceHolder holder) {
        // Binds the preview surface to the camera. It does nothing before a camera is open, and an
        // IOException is only logged, which leaves the preview unbound.
        if (activeCamera == null) {
            return;
        }

        try {
            activeCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Exception in Holder Camera", e);
        }
    }

    @Override
    public void setProcessedBitmap(Bitmap processedBitmap) {
        this.processedBitmap = processedBitmap;
    }

    @Override
    public void turnOffFlash(Camera camera) {
        // Acts on activeCamera and ignores the camera parameter. It switches the flash off and
        // restores auto white balance, undoing turnOnFlash except for the exposure compensation.
        if (activeCamera != null) {
            Camera.Parameters parameters =
                    activeCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            parameters
                    .setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            activeCamera.setParameters(parameters);
        }
    }

    @Override
    public void setPreviewActiveFlag(boolean isActive) {
        previewActive.set(isActive);
    }

    @Override
    public void restartPreview() {
        // When finishAfterScan is set and the menu does not ask for debug results, the result is
        // delivered and the activity finishes without restarting the preview.
        if (finishAfterScan &&
                !menu.getDebugResult()) {
            deliverResult();
            finish();
        } else {
            // previewRestarted is set here so that hideButtons can enable the buttons if the scan
            // completes after this point.
            previewRestarted = true;

            if (scanCompleted) {
                enableButton(cameraButton);
                enableButton(flashButton);
            }
            if (webLinkButton != null) {
                if (scannedCode != null && webRedirection) {

                    webLinkButton.setVisibility(View.VISIBLE);
                }

            }

            previewLayout.setVisibility(View.VISIBLE);

            if (activeCamera != null) {
                try {
                    activeCamera.startPreview();

                    // Torch mode keeps the flash lit during the running preview, unlike
                    // FLASH_MODE_ON in turnOnFlash, which fires only for the picture.
                    if (flashEnabled) {
                        Camera.Parameters parameters =
                                activeCamera.getParameters();
                        parameters
                                .setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        parameters
                                .setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                        activeCamera.setParameters(parameters);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Error on restart camera preview :", e);
                }
            }
            capturedImageView.setVisibility(View.INVISIBLE);
            resetOverlay();
            // Setting previewActive makes the camera button respond again. captureInProgress is
            // cleared last, so autofocus results from now on are dropped until a new capture sets
            // it.
            previewActive.set(true);

            if (activeCamera != null && flashEnabled) {
                applyFlashMode(true,activeCamera);
            }
            captureInProgress.set(false);

            if (captureAfterDelay) {
                handler.postDelayed(autoCaptureRunnable, 800);
            }
        }
    }

    @Override
    public void allocateBitmapOptions() {
        // The decode options reuse preallocated bitmaps through inBitmap, each the size of the
        // selected picture, so pictureSize must already be set by onResume. The flash options are
        // rebuilt only when the capture sequence contains a PictureWithFlash step; otherwise
        // flashPictureOptions keeps its previous value.
        pictureOptions = new BitmapFactory.Options();
        pictureOptions.inPreferredConfig = BaseCameraActivity.pictureConfig;
        pictureOptions.inSampleSize = 1;
        pictureOptions.inBitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height,
                BaseCameraActivity.pictureConfig);
        if (captureProcess.steps.contains(CaptureSequence.Step.PictureWithFlash)) {
            flashPictureOptions = new BitmapFactory.Options();
            flashPictureOptions.inPreferredConfig = BaseCameraActivity.flashPictureConfig;
            flashPictureOptions.inSampleSize = 1;
            flashPictureOptions.inBitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height,
                    BaseCameraActivity.flashPictureConfig);
        }
        displayOptions = new BitmapFactory.Options();
        displayOptions.inPreferredConfig = BaseCameraActivity.displayConfig;
    }

    @Override
    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
    }

    @Override
    public void setCapturedImageBytes(byte[] imageBytes){
        this.capturedImageBytes = imageBytes;
    }

    /** {@inheritDoc} */
    @Override
    public void onScanComplete(Camera camera, String captureId, CaptureSequence sequence) {
        // Marks the scan as done and clears previewRestarted, so the buttons stay disabled until
        // restartPreview or hideButtons sees both flags. processCapture gets originalBitmap as its
        // second image only when isCP1FlashRequired is true, and processedBitmap otherwise; both
        // come from the setters above.
        scanCompleted = true;
        previewRestarted = false;
        scanCompletedTime = System.currentTimeMillis();
        processCapture(this,getApplicationContext(),camera,processedBitmap,
                configManager.isCP1FlashRequired() ? originalBitmap : processedBitmap, processedBitmap, captureTimestamp);

    }

    /**
     * Switches the camera flash on for the picture using the camera {@link Camera.Parameters},
     * with a fluorescent white balance and no exposure compensation.
     */
    @Override
    public void turnOnFlash(Camera camera) {
        if (activeCamera != null) {
            Camera.Parameters parameters =
                    activeCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            parameters
                    .setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
            // Exposure compensation is set to 0 here, replacing the value applied from the
            // preferences in onResume.
            parameters.setExposureCompensation(0);
            activeCamera.setParameters(parameters);
        }
    }

    /**
     * This callback and the listener callbacks below have empty bodies, so these events have no
     * effect in this activity.
     */
    @Override
    public void onRecognitionFinished() {
    }

    @Override
    public void onPreviewReady() {

    }


    @Override
    public void onStatusUpdate(ScanStatus statusUpdate) {

    }

    @Override
    public String getDefaultTitle() {
        return null;
    }


    @Override
    public void onFlashStateChanged(boolean flashEnabled) {

    }

    @Override
    public void onScanningChanged(boolean inScanning) {

    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onPreviewPaused() {

    }

    /**
     * These static accessors let the anonymous click listeners in onCreate read scannedCode and
     * the previewActive flag.
     */
    public static String getScannedCode(Camera1ManualPictureTakingActivity cameraActivity) {
        return cameraActivity.scannedCode;
    }

    /**
     * Returns the live AtomicBoolean itself, so a caller's get() sees the current state set by
     * setPreviewActiveFlag and restartPreview.
     */
    public static AtomicBoolean getPreviewActiveFlag(Camera1ManualPictureTakingActivity cameraActivity) {
        return cameraActivity.previewActive;
    }
}
