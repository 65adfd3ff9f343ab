/*
 * Drives the automatic and manual camera screens end to end under Robolectric. setUp loads a
 * three-product configuration, copies its combinations into the database and sets the picture the
 * shadow camera hands out; tests then open a screen through start, feed preview frames, focus
 * callbacks and main-looper time, and wait on the detection thread with awaitDetection. The
 * picture is static and some tests swap it mid-test, and the controller field holds the one open
 * screen, which start and tearDown destroy. Assertions read the activities' package-visible fields
 * directly.
 */
package com.prinolin.scrypto.controller;

import static app.comparator.DetectionTaskTest.awaitDetection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.TestServer;
import app.comparator.CombinationStore;
import app.detection.local.BarcodeTasksTest;
import app.model.CombinationData;
import app.scan.core.CameraActivityBase;
import app.scan.detect.DetectionThread;
import app.scanner.core.activity.ShowResultRunnable;
import app.zone.result.LineDetection;
import app.zone.result.MultiZoneResult;

import com.google.zxing.BarcodeFormat;
import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.orm.SugarContext;
import com.prinolin.scrypto.dao.SugarORMDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import scryptoTRACE.codepub.R;
import server.StandInServer;


/**
 * The camera screens under Robolectric's camera, whose pictures carry a QR code that
 * matches the stored combination of product 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraScanTest.PictureCamera.class)
public class CameraScanTest {
    /** Product 2's VeoMark zone: its mark is checked online from the barcode, and only one combination needs it. */
    static final String VEOMARK = "<zone id=\"22\" name=\"veomark\" type=\"VEOMARK\" index=\"1\" code=\"VM\"/>"
            + "<combination id=\"52\" responseId=\"1\" code=\"MARKED\" title=\"M\"><tuple zoneId=\"12\" dataText=\"VM-%\"/>"
            + "<tuple zoneId=\"22\" dataText=\"$$$(ONLINE;barcode;1,2,3,4,5,6,7;mark)\"/></combination>"
            + "<combination id=\"62\" responseId=\"1\" code=\"UNMARKED\" title=\"U\"><tuple zoneId=\"12\" dataText=\"VM-%\"/>"
            + "<tuple zoneId=\"22\" dataText=\"$A$\"/></combination>";

    /**
     * Products 1 and 2 come from product(), product 2 without flash and with the VeoMark zone
     * added; product 3 has two descriptor zones, 31 and 32, and only zone 31 asks for the guidance
     * video.
     */
    static final String XML = "<configuration version=\"4\"><menu imageUpload=\"false\" debugResult=\"false\"/>"
            + "<styles><style key=\"default\"><entry name=\"textColor\" value=\"#FFFFFF\"/></style></styles><products>"
            + product(1, "true", "") + product(2, "false", VEOMARK) + "<product id=\"3\" name=\"P3\" code=\"P3\""
            + " updateDate=\"2026-12-16T09:00:00.000Z\" styleKey=\"default\"><zone id=\"31\" name=\"d1\" type=\"DESCRIPTOR\"><videoPreview/></zone>"
            + "<zone id=\"32\" name=\"d2\" type=\"DESCRIPTOR\"/></product></products></configuration>";

    /**
     * Ids are derived from the product id: for id 1 the barcode zone is 11 and the combinations
     * are 101 (GENUINE-1, barcode matching DEMO-%) and 201 (OTHER-1, any barcode). A picture of
     * DEMO-42 therefore gives GENUINE-1, while BOX-7 matches only the catch-all and gives OTHER-1,
     * as the tests assert.
     */
    static String product(int id, String flash, String extra) {
        return "<product id=\"" + id + "\" name=\"P" + id + "\" code=\"P" + id + "\" updateDate=\"2026-12-16T09:00:00.000Z\""
                + " flashAvailable=\"" + flash + "\" styleKey=\"default\" captureSettings=\"auto\">"
                + "<zone id=\"" + (10 + id) + "\" name=\"barcode\" type=\"BARCODE\" index=\"0\" format=\"QR_CODE\"/>"
                + "<combination id=\"" + (100 + id) + "\" responseId=\"1\" code=\"GENUINE-" + id + "\" title=\"Genuine\">"
                + "<tuple zoneId=\"" + (10 + id) + "\" dataText=\"DEMO-%\"/></combination>"
                + "<combination id=\"" + (200 + id) + "\" responseId=\"1\" code=\"OTHER-" + id + "\" title=\"Other\">"
                + "<tuple zoneId=\"" + (10 + id) + "\" dataText=\"%\"/></combination>" + extra
                + "<response id=\"1\" uploadAllowed=\"true\" quality=\"80\">Genuine</response></product>";
    }

    /** Robolectric's camera, handing out {@link #jpeg} as the picture. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        static byte[] jpeg;
        /**
         * The camera this shadow stands behind, passed back to the callback as the source of the
         * picture.
         */
        @RealObject Camera real;

        /**
         * Delivers the picture straight to the JPEG callback on the calling thread, skipping the
         * shutter and raw callbacks, so a capture completes inside the focus callback or looper
         * step that asked for it.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen opened last; start and tearDown pause, stop and destroy it so its detection
     * thread ends before the next screen or test.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // Granted up front so the screens open the camera instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // One camera with id 0 lets the screens open a camera; scanThatCannotStartIsCancelled
        // clears it to test the no-camera path.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ConfigurationManager config = new ConfigurationManager(app);
        assertTrue(config.loadConfigFile(XML.getBytes(StandardCharsets.UTF_8), app));
        // The scans look combinations up in the database, so they are stored from the parsed
        // products before any screen starts.
        CombinationStore.store(new SugarORMDB(app), config.getProducts());
        // Reset for every test, since the field is static and tests replace it.
        PictureCamera.jpeg = picture("DEMO-42");
    }

    /** Pausing stops the detection thread of an automatic screen; the database closes after each test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SugarContext.terminate();
    }

    /** An 800x600 JPEG (the chosen picture size) with a QR code in the middle. */
    static byte[] picture(String code) throws Exception {
        // The QR code is 300 px, drawn at (250, 150), so it sits centred with 250 px left and
        // right (250 + 300 + 250 = 800) and 150 px above and below.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(BarcodeTasksTest.bitmap(BarcodeFormat.QR_CODE, code, 300), 250, 150, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    <T extends Activity> T start(Class<T> type, int productId, boolean single) {
        // Closing the previous screen first lets one test open several screens in turn while only
        // one detection thread runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(app, type).putExtra(CameraActivityBase.EXTRA_PRODUCT_ID, productId)
                .putExtra(CameraActivityBase.EXTRA_SINGLE_SCAN, single);
        // setup() runs create, start and resume, so the camera and detection thread are live when
        // the activity is returned.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        return started.get();
    }

    /**
     * Frames reach the detection thread; without a detection the countdown crops and
     * captures. A second capture is checked on its own picture.
     */
    @Test
    public void automaticCaptureWithoutDetectionCountsDownAndShowsTheResult() throws Exception {
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 1, false);
        // The automatic screen captures by itself.
        assertTrue(a.autoCapture);
        // Moving the last detection 5 s into the past makes the next empty frame count as over 4 s
        // without a detection.
        a.lastDetectionTime -= 5000;
        // An all-zero buffer of the preview size holds no code, so the detection thread finds
        // nothing and starts the countdown.
        shadowOf(a.camera).invokePreviewCallback(new byte[a.previewBufferSize]);
        // The detection thread's empty frame starts the countdown and the capture.
        awaitDetection(() -> a.captureInProgress.get() && a.stabilityButton.getVisibility() == View.VISIBLE);

        // 2.5 s of main-looper time runs the countdown out and triggers the capture.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // With nothing detected the crop spans the full width, 0 to 640, and the cropped picture
        // keeps the picture's 800 px width.
        assertEquals(0f, a.cropRegion.area.left, 0f);
        assertEquals(640f, a.cropRegion.area.right, 0f);
        assertNotNull(a.croppedBitmap);
        assertEquals(800, a.croppedBitmap.getWidth());

        awaitDetection(() -> a.scannedCode != null);
        assertEquals("GENUINE-1", a.scannedCode);
        TextView row = (TextView) a.resultsView.stack.getChildAt(0);
        assertEquals("GENUINE-1", row.getText().toString());
        assertEquals(View.VISIBLE, a.webLinkButton.getVisibility());
        // A scan that is not single keeps the screen open and clears the capture flag, so another
        // capture can follow.
        assertFalse(a.isFinishing());
        assertFalse(a.captureInProgress.get());

        // BOX-7 fails the DEMO-% rule, so the second result row must be OTHER-1, decoded from the
        // new picture.
        PictureCamera.jpeg = picture("BOX-7");
        countdownCapture(a);
        awaitDetection(() -> a.resultsView.stack.getChildCount() == 2);
        assertEquals("OTHER-1", a.scannedCode);
    }

    /** A frame without a detection for over 4 s starts the countdown, which captures. */
    static void countdownCapture(Camera1AutomaticPictureTakingActivity a) throws Exception {
        // Runs pending main-thread work first so that the previous result has been handled before
        // the new frame arrives.
        ShadowLooper.idleMainLooper();
        a.lastDetectionTime -= 5000;
        shadowOf(a.camera).invokePreviewCallback(new byte[a.previewBufferSize]);
        // Polls until the detection thread has started a capture, then lets the countdown end in
        // the picture.
        awaitDetection(a.captureInProgress::get);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    }

    /**
     * A VeoMark rule shows the server's GIF of the mark; OK gives the combination that needs
     * the mark, Cancel the one that does not, and so does the back key, which answers nothing.
     */
    @Test
    public void veoMarkCheckShowsTheServersGifAndTakesTheUsersAnswer() throws Exception {
        StandInServer server = TestServer.start();
        // Points the screen's online mark check at the test server and gives it a user and app
        // number to send.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl())
                .putString("username", "a@b.example").putString("app_number", "dev-1").commit();
        PictureCamera.jpeg = picture("VM-0100");
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 2, false);
        // OK, Cancel, and 0 for cancelling the dialog itself, as the back key does.
        int[] answers = {R.id.vm_dialog_button_ok, R.id.vm_dialog_button_cancel, 0};
        for (int i = 0; i < answers.length; i++) {
            // After round i (counting from 0) i + 1 dialogs have been shown and i + 1 result rows
            // added, since every capture opens a new dialog and adds one row.
            int shown = i + 1;
            countdownCapture(a);
            awaitDetection(() -> ShadowDialog.getShownDialogs().size() == shown);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The GIF image view has a drawable only once the server's image has loaded.
            assertNotNull(((ImageView) dialog.findViewById(R.id.gif_view_container)).getDrawable());
            if (answers[i] != 0) {
                dialog.findViewById(answers[i]).performClick();
            } else {
                dialog.cancel();
            }
            awaitDetection(() -> a.resultsView.stack.getChildCount() == shown);
            // Only OK picks the combination that needs the mark; Cancel and the cancelled dialog
            // both pick UNMARKED.
            assertEquals(i == 0 ? "MARKED" : "UNMARKED", a.scannedCode);
        }
        server.stop();
    }

    /** The button focuses and captures, shows the still and delivers a single scan's code; a failed focus resets. */
    @Test
    public void manualCaptureFocusesShowsTheStillAndDeliversTheCode() throws Exception {
        // A single scan hands its code back to the caller and finishes.
        Camera1ManualPictureTakingActivity m = start(Camera1ManualPictureTakingActivity.class, 1, true);
        // Robolectric's shadow of the camera is this test's PictureCamera, registered in @Config.
        PictureCamera camera = (PictureCamera) shadowOf(m.activeCamera);

        // A click asks for focus and disables the button until focus reports back.
        m.cameraButton.performClick();
        assertTrue(camera.hasRequestedAutoFocus());
        assertFalse(m.cameraButton.isEnabled());
        // A failed focus re-enables the button and takes no picture, so the still stays hidden.
        camera.invokeAutoFocusCallback(false, m.activeCamera);
        assertTrue(m.cameraButton.isEnabled());
        assertFalse(m.captureInProgress.get());
        assertEquals(View.INVISIBLE, m.capturedImageView.getVisibility());

        m.cameraButton.performClick();
        // A successful focus takes the picture at once through the shadow, so the still replaces
        // the preview before this call returns.
        camera.invokeAutoFocusCallback(true, m.activeCamera);
        assertEquals(View.VISIBLE, m.capturedImageView.getVisibility());
        assertEquals(View.INVISIBLE, m.previewLayout.getVisibility());
        assertFalse(m.previewActive.get());

        awaitDetection(m::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals("GENUINE-1", shadowOf(m).getResultIntent().getStringExtra("CODE"));
    }

    /** The exposure compensation preference is set only within the camera's range (-6 to 6 here). */
    @Test
    public void manualScreenSetsOnlySupportedExposureCompensation() {
        // 9 is outside the camera's range, so the parameter stays at 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("exposure_compensation", "9").commit();
        Camera1ManualPictureTakingActivity m = start(Camera1ManualPictureTakingActivity.class, 1, false);
        assertEquals(0, m.activeCamera.getParameters().getExposureCompensation());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("exposure_compensation", "-2").commit();
        // Pausing and resuming reads the preference again, and -2 is within range.
        controller.pause().resume();
        assertEquals(-2, m.activeCamera.getParameters().getExposureCompensation());
    }

    /** The flash button switches the flash parameters; products without flash hide it. */
    @Test
    public void flashButtonTogglesTheFlashAndIsHiddenWithoutFlash() {
        // Product 1 has flash available.
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 1, false);
        assertEquals(View.VISIBLE, a.flashButton.getVisibility());
        a.flashButton.performClick();
        assertTrue(a.flashOn);
        // Turning the flash on also switches white balance to fluorescent.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, a.camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT, a.camera.getParameters().getWhiteBalance());
        a.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.camera.getParameters().getFlashMode());
        // Turning it off restores the screen's own exposure compensation.
        assertEquals(a.exposureCompensation, a.camera.getParameters().getExposureCompensation());

        // Product 2 is configured without flash.
        Camera1AutomaticPictureTakingActivity noFlash = start(Camera1AutomaticPictureTakingActivity.class, 2, false);
        assertEquals(View.INVISIBLE, noFlash.flashButton.getVisibility());
    }

    /** After a result, with web redirection on, the link opens the result's page. */
    @Test
    public void webLinkOpensTheResultPage() {
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 1, false);
        // Hidden until a result is accepted.
        assertEquals(View.INVISIBLE, a.webLinkButton.getVisibility());
        CombinationData found = new CombinationData();
        found.code = "https://example.org/verify/GENUINE-1";
        a.acceptResult(found);
        assertEquals(View.VISIBLE, a.webLinkButton.getVisibility());
        a.webLinkButton.performClick();
        // The result code itself is opened as the page, through ACTION_VIEW.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(found.code, opened.getDataString());
    }

    /**
     * In debug mode a capture saves its pictures; here the frames with a detection are
     * counted after the first focus, and the countdown they start ends in the picture.
     */
    @Test
    public void debugModeSavesTheCapturedImages() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_mode", true).commit();
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 1, false);
        // Lets the screen's first main-looper tasks run before the focus callback is invoked.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        PictureCamera camera = (PictureCamera) shadowOf(a.camera);
        camera.invokeAutoFocusCallback(true, a.camera);
        // One detection line is enough for a frame to count as seeing a descriptor.
        MultiZoneResult seen = new MultiZoneResult();
        seen.myListOfDescriptorProperties.add(new LineDetection());
        a.zoneDescriptors = seen;
        // Showing a detection result once per history slot fills the frame history, which shows
        // the stability indicator.
        for (int i = 0; i < a.frameHistory.capacity; i++) {
            new ShowResultRunnable(a, seen).run();
        }
        assertEquals(View.VISIBLE, a.stabilityButton.getVisibility());
        // Moving the last capture 3 s back, then running the countdown for 500 ms, leads to the
        // focus request whose success takes the picture.
        a.lastCaptureTime -= 3000;
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        camera.invokeAutoFocusCallback(true, a.camera);

        File dir = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "stcode");
        // Debug file names carry the capture id and the product code P1.
        File jpeg = new File(dir, "image_" + a.captureId + "_P1_picture.jpg");
        File crop = new File(dir, "image_" + a.captureId + "_P1_Scrypto_crop.png");
        // The JPEG is written by the time the focus callback returns; the crop PNG is written
        // later with the detection, so it is awaited.
        assertTrue(jpeg.length() > 0);
        awaitDetection(() -> crop.length() > 0 && a.scannedCode != null);
    }

    /**
     * The crop takes the matched descriptor, the registered one it misses (placed through the
     * matched one's descriptor area) and a 150 px margin; a picture that does not decode resumes.
     */
    @Test
    public void cropCoversMatchedAndEstimatedDescriptorsAndAnEmptyPictureResumes() {
        // Product 3 has descriptor zones 31 and 32.
        Camera1AutomaticPictureTakingActivity a = start(Camera1AutomaticPictureTakingActivity.class, 3, false);
        // In descriptor space zone 32 starts 120 units right of zone 31, and both are 100 by 50.
        a.scanTarget.zones.get(31).descriptorArea = "0,0,100,50";
        a.scanTarget.zones.get(32).descriptorArea = "120,0,220,50";
        LineDetection found = new LineDetection();
        found.detected = true;
        found.descriptorId = a.descriptorIdsByZone.get(31);
        // The match for zone 31 is 200 by 100, twice its descriptor area, so zone 32 is placed at
        // 200 + 2 * 120 = 440 to 640 across and 100 to 200 down. Adding 150 px gives left 50, top
        // -50 clamped to 0, right 790 clamped to 640 and bottom 350, the asserted area.
        found.x = 200;
        found.y = 100;
        found.width = 200;
        found.height = 100;
        a.zoneDescriptors = new MultiZoneResult();
        a.zoneDescriptors.myListOfDescriptorProperties.add(found);
        // A full history lets the crop lead to a capture.
        a.frameHistory.count = a.frameHistory.capacity;
        // An empty picture cannot be decoded, so no cropped bitmap is made and the screen resets
        // its history and returns to the preview.
        PictureCamera.jpeg = new byte[0];

        a.computeCropRegion();
        assertEquals(new RectF(50, 0, 640, 350), a.cropRegion.area);
        assertEquals(new Point(270, 240), a.cropRegion.center);
        assertNull(a.croppedBitmap);
        assertEquals(0, a.frameHistory.count);
        assertFalse(a.analyzing.get());
        assertTrue(a.previewActive.get());
    }

    /** A product whose zone has video guidance plays the guidance video on its first scan only. */
    @Test
    public void videoGuidancePlaysOnce() {
        // Product 1 has no guidance video.
        assertNull(shadowOf(start(Camera1AutomaticPictureTakingActivity.class, 1, false)).getNextStartedActivity());
        Intent video = shadowOf(start(Camera1AutomaticPictureTakingActivity.class, 3, false)).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The second scan of product 3 starts nothing.
        assertNull(shadowOf(start(Camera1AutomaticPictureTakingActivity.class, 3, false)).getNextStartedActivity());
    }

    /** Without a product or a camera the scan ends with RESULT_CANCELED. */
    @Test
    public void scanThatCannotStartIsCancelled() throws Exception {
        // No product has id 99, so the screen finishes at once.
        Activity noProduct = start(Camera1AutomaticPictureTakingActivity.class, 99, false);
        assertTrue(noProduct.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noProduct).getResultCode());
        // Its detection thread ends cleanly at pause, though no detector was made.
        Throwable[] crash = {null};
        // The detection thread of that screen is found among all live threads by its activity.
        Thread detection = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof DetectionThread && ((DetectionThread) t).activity == noProduct).findFirst().get();
        // Any exception in the thread is recorded here instead of being lost.
        detection.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        controller.pause().stop().destroy();
        // Cleared so that start and tearDown do not destroy this screen a second time.
        controller = null;
        // Waits up to 5 s for the thread to end.
        detection.join(5000);
        assertNull(crash[0]);

        // With no camera registered the manual screen cannot open one and cancels.
        ShadowCamera.clearCameraInfo();
        Activity noCamera = start(Camera1ManualPictureTakingActivity.class, 1, false);
        assertTrue(noCamera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
    }
}
