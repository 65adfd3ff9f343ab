/*
 * Runs the upload task directly on the test thread against a test server started for each test,
 * with results stored in a fresh database. Each test stores results with store, calls upload with
 * a password, and then reads four things: the server's recorded uploads, the database's unsent
 * count, the image files and the last progress the listener saw. Accepted results each go in their
 * own request, in the order they were stored. A refused or failed upload leaves its results unsent
 * and their images kept.
 */
package app.net.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import app.files.FileUtils;
import app.model.StatResult;
import app.model.UploadItem;
import app.model.ZoneResult;

import com.orm.SugarContext;
import com.prinolin.scrypto.dao.SugarORMDB;

import okhttp3.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TreeMap;

import app.TestServer;
import server.StandInServer;

/**
 * The results waiting at login are uploaded one request each.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private StandInServer server;
    private Context context;
    private SugarORMDB db;
    /**
     * Starts at -1 so a listener that was never called cannot pass for a real count.
     */
    private int reported = -1;
    /** Held here: the task keeps its listener only weakly, as it does the login screen. */
    private final ProgressListener listener = progress -> reported = progress;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // The task finds its server through upload_url, so this is set to this run's port before
        // any upload.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("upload_url", server.baseUrl() + "upload?client=android").commit();
        db = new SugarORMDB(context);
    }

    @After
    public void tearDown() {
        SugarContext.terminate();
        server.stop();
    }

    /**
     * Stores one result with a single zone under key 3. When imageName is not null it also writes
     * a five-byte image file under that name and returns it; with a null name no file is written
     * and null comes back.
     */
    private File store(String code, String imageName) throws Exception {
        TreeMap<Integer, ZoneResult> zones = new TreeMap<>();
        ZoneResult zone = new ZoneResult();
        zone.value = "4006381333931";
        zones.put(3, zone);
        UploadItem item = new UploadItem();
        item.result = new StatResult(1, 1, "dev-1", code, "Zone 3", new Date(), zones);
        item.imageName = imageName;
        db.insertStatResult(item);
        if (imageName == null)
            return null;
        File image = FileUtils.createImageFile(context, imageName);
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        return image;
    }

    private void upload(String password) {
        // Only the password varies: the server accepts dev-1 and refuses any other, as the tests
        // below show.
        new UploadTask(context, listener, db, Credentials.basic("a@b.example", password), "").run();
    }

    @Test
    public void acceptedResultsAreMarkedSentAndTheirImagesDeleted() throws Exception {
        File image = store("GENUINE", "scan-1.jpg");
        store("COPY", null);

        upload("dev-1");

        assertEquals(2, server.uploads().size());
        StandInServer.Upload first = server.uploads().get(0);
        assertTrue(first.json.startsWith("{\"results\":[{"));
        assertTrue(first.json.contains("\"code\":\"GENUINE\""));
        assertEquals("scan-1.jpg", first.imageName);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, first.image);
        assertTrue(server.uploads().get(1).json.contains("\"code\":\"COPY\""));
        assertNull(server.uploads().get(1).imageName);
        assertEquals(0, db.getResultsToSend());
        assertFalse(image.exists());
        // The last progress equals the number of stored results: two here, and one in the refused
        // case below.
        assertEquals(2, reported);
    }

    @Test
    public void refusedResultsStayUnsentWithTheirImages() throws Exception {
        File image = store("GENUINE", "scan-2.jpg");

        upload("wrong-password");

        assertTrue(server.uploads().isEmpty());
        assertEquals(1, db.selectResults(null).size());
        assertTrue(image.exists());
        assertEquals(1, reported);
    }

    @Test
    public void aRefusedResultStaysUnsentWhenTheNextHasNoImage() throws Exception {
        File image = store("GENUINE", "scan-3.jpg");
        // Storing and then deleting leaves the second result with an image name but no file. With
        // the first request answered 503, neither result may count as sent, and the first image
        // must survive.
        store("COPY", "scan-4.jpg").delete();
        server.failNext("/upload", 503);

        upload("dev-1");

        assertTrue(image.exists());
        assertEquals(2, db.getResultsToSend());
    }
}
