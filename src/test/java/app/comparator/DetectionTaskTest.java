/*
 * Robolectric test that stores a product with a QR serial-number zone, a country zone and one code
 * combination. It then feeds a generated QR image through DetectionTask on a single worker thread.
 * The main looper is idled by hand so the task's results reach the Recorder, whose flags and
 * captured objects are checked along with the database and preferences. One test follows a
 * matching code to a stored upload; the other follows a non-matching code to a preview restart.
 */
package app.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.detection.local.BarcodeTasksTest;
import app.detection.online.OnlineRequest;
import app.files.FileUtils;
import app.model.CombinationData;
import app.model.StatResult;
import app.model.UploadItem;
import app.model.Zone;
import app.model.ZoneType;

import com.google.zxing.BarcodeFormat;
import com.opencv.AI;
import com.prinolin.scrypto.configuration.Menu;
import com.prinolin.scrypto.dao.SugarORMDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * One capture through DetectionTask: zones decoded, combination matched, result stored and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SugarORMDB db = new SugarORMDB(app);
    private final CombinationStore store = new CombinationStore();
    /**
     * Fields are built per test instance, so each test starts with its own fixture and Recorder.
     */
    private final Recorder callback = new Recorder();

    @Before
    public void storeProduct() {
        store.zone(1, "SN", ZoneType.BARCODE, null).format = "QR_CODE";
        store.zone(2, "COUNTRY", ZoneType.COUNTRY, null);
        // Combination 7 expects zone 1 to fit the LIKE pattern SN1% and zone 2 to hold the $A$
        // marker. SN12345 fits the pattern, while XYZ-1 does not.
        store.combination(7, "SN1%", "$A$");
        store.store(db);
    }

    /** Runs the task as the camera screen does, on a worker, while the main looper delivers zone results. */
    private void capture(String barcode) throws Exception {
        Bitmap image = BarcodeTasksTest.bitmap(BarcodeFormat.QR_CODE, barcode, 240);
        // The Recorder is passed both as the task's callback and to OnlineRequest, so every answer
        // lands in one object.
        DetectionTask task = new DetectionTask(callback, app, store.product, Camera.open(), new UploadItem(), new AI(),
                db, new Menu(true, false), null, 50f, 90, true, 8, new HashMap<Integer, Integer>(), "default",
                false, new OnlineRequest(callback, null, 0, 1, null, null, "device-1", true), false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // executeOnExecutor runs the background work on the worker, while results posted to the
        // main thread wait until the looper is idled below.
        task.executeOnExecutor(executor, image, image, image);
        awaitDetection(() -> callback.finished);
        // Shuts the worker down once the task has ended, so no thread outlives the capture.
        executor.shutdown();
    }

    /** Idles the main looper, which delivers DetectionTask's zone results and its end, until done holds (60 s at most). */
    public static void awaitDetection(BooleanSupplier done) throws Exception {
        // Polls every 10 ms. A capture that never finishes fails with the message below after 60
        // 000 ms instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric's paused main looper runs queued messages only when idled, so without
            // this the finished flag would never be set.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not done within 60 s", done.getAsBoolean());
    }

    @Test
    public void matchingCaptureIsStoredForUpload() throws Exception {
        capture("SN12345");
        // Because acceptResult returns true, the task goes on to save the result.
        assertEquals("C7", callback.accepted.code);
        List<UploadItem> stored = db.selectResults(null);
        assertEquals(1, stored.size());
        UploadItem item = stored.get(0);
        assertEquals("C7", item.result.code);
        assertEquals(3, item.response.responseId);
        assertEquals("SN12345", item.result.zones.get(1).value);
        // The stored text begins with a "Zone 1" label, the decoded value and the barcode format,
        // each followed by ";" and a newline.
        assertTrue(item.result.text.startsWith("Zone 1;\nSN12345;\nQR_CODE;"));
        assertTrue(FileUtils.getFile(app, item.imageName).length() > 0);
        assertEquals(item.result.code, callback.saved.code);
        // One successful verification raises the n_verifications counter from 0 to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("n_verifications", 0));
        assertFalse(callback.restarted);
    }

    @Test
    public void captureWithoutMatchRestartsThePreview() throws Exception {
        capture("XYZ-1");
        assertNull(callback.accepted);
        assertTrue(callback.restarted);
        // Without a match, nothing is queued for upload.
        assertEquals(0, db.getResultsToSend());
        // The decoded value is written back into the product's zone even when no combination
        // matches.
        assertEquals("XYZ-1", store.product.zones.get(1).value);

        // A capture with no zone to wait for ends as well.
        callback.finished = false;
        // Once every zone is SERIAL_NUMBER, the assertion below expects zone 1 to end with the
        // offline message as its value rather than the decoded code.
        store.product.zones.values().forEach(zone -> zone.type = ZoneType.SERIAL_NUMBER);
        capture("XYZ-1");
        assertEquals("API offline or wrong barcode", store.product.zones.get(1).value);
    }

    public static class Recorder implements DetectionCallback {
        CombinationData accepted;
        StatResult saved;
        /**
         * volatile, so a write from another thread is seen by the polling loop in awaitDetection.
         */
        volatile boolean restarted, finished;
        public final List<String> shown = new ArrayList<>();

        public void showZoneMessage(String msg, Zone zone) { shown.add(msg); }
        /**
         * Records the match and always accepts it.
         */
        public boolean acceptResult(CombinationData found) { accepted = found; return true; }
        public void setPreviewEnabled(boolean enabled) { }
        public void onResultSaved(StatResult result) { saved = result; }
        public void setScanning(boolean scanning) { }
        public void onDetectionStarted() { }
        public void onDetectionFinished() { finished = true; }
        public void onDetectionCancelled() { }
        public void onPreviewRestart() { restarted = true; }
    }
}
