package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.controller.MainMenuActivity;
import com.prinolin.scrypto.controller.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import app.model.StatResult;
import app.model.UploadItem;
import app.net.task.IconDownloadTask;
import app.net.task.ProductsDownloader;
import app.util.DateFormatter;

/**
 * Login and sync against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest extends LoginTestBase {

    @Test
    public void syncThenNoSyncThenOfflineThenExpired() throws Exception {
        // SYNC: configuration, device check, products and files, ack, icons, menu connected
        LoginActivity first = login();
        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertTrue(ConfigurationManagerBase.isConnected());
        assertEquals(2, first.database.getProducts().size());
        assertTrue(first.database.hasVideoGuidance(1));
        assertFalse(first.database.hasVideoGuidance(2));
        assertEquals(server.catalogueVersion(), server.device("dev-1").ackedVersion);
        assertTrue(IconDownloadTask.getIconFile("ICON_2_0", app).exists());

        // a stored product whose new zone file fails to download stays stored with its zones, and the
        // download fails though the next product is fetched
        server.failNext("/files/products/1/zone13.png", 404);
        assertEquals(-1, (int) new ProductsDownloader(app, first.database, null,
                new TreeMap<>(first.configManager.getProducts()), first.configManager).doInBackground());
        assertTrue(first.database.doesProductExist(1));
        assertEquals(3, first.database.selectZoneDefinitionByProduct(1).size());

        // NO_SYNC: the menu opens connected after the status check alone
        int requests = server.requestPaths().size();
        login();
        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertTrue(ConfigurationManagerBase.isConnected());
        assertEquals(Collections.singletonList("/status"), server.requestPaths().subList(requests, server.requestPaths().size()));

        // a result refused (503) before the status check is sent again as the menu opens, with no new status check
        UploadItem item = new UploadItem();
        item.result = new StatResult(1, 1, "dev-1", "C", "ok", new Date(), null);
        first.database.insertStatResult(item);
        server.failNext("/upload", 503);
        int before = server.requestPaths().size();
        login();
        awaitNext();
        await(() -> server.requestPaths().size() >= before + 3);
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList("/upload", "/status", "/upload"), server.requestPaths().subList(before, server.requestPaths().size()));
        assertEquals(0, first.database.getResultsToSend());

        // offline: the menu opens offline
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity offline = login();
        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertFalse(ConfigurationManagerBase.isConnected());
        assertFalse(ConfigurationManagerBase.isExpired());
        assertFalse(offline.database.selectZoneDefinitionByProduct(1).isEmpty());

        // a last sync older than the limit wipes the zones and marks the app expired
        prefs.edit().putString("synchro_date", DateFormatter.format(new Date(System.currentTimeMillis() - 31L * 86400000))).commit();
        LoginActivity expired = login();
        awaitNext();
        assertTrue(ConfigurationManagerBase.isExpired());
        assertTrue(expired.database.selectZoneDefinitionByProduct(1).isEmpty());
    }

    @Test
    public void noCredentialsOpensMenuOffline() throws Exception {
        prefs.edit().putString("username", " ").commit();
        login();
        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertFalse(ConfigurationManagerBase.isConnected());
        assertTrue(server.device("dev-1").lastStatus.isEmpty());
    }
}
