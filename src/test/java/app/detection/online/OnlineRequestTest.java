/*
 * Checks OnlineRequest's serial-number and VeoMark calls against a local HTTP server, which
 * TestServer starts before each test and which is stopped after it. The app finds it through the
 * server_url preference. The serial check returns the server's TRUE or FALSE and writes the
 * outcome into the zone. The VeoMark check passes a returned image to the recorder callback. Later
 * steps repoint server_url at a bare HttpServer whose reply carries no message, and at a socket
 * that accepts but never replies. This covers a failed check and a timeout, in which case the
 * check returns null.
 */
package app.detection.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import app.comparator.DetectionTaskTest;
import app.model.Zone;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.TestServer;
import server.StandInServer;

/**
 * The online serial-number and VeoMark checks against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recorder collects what the check shows, checked through callback.shown.
     */
    private final DetectionTaskTest.Recorder callback = new DetectionTaskTest.Recorder();
    private final OnlineRequest online = new OnlineRequest(callback, null, 1, 1, "a@b.example", "dev-1", "dev-1", false);
    private final Zone zone = new Zone();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        new ConfigurationManager(app);
        serverAt(server.baseUrl());
        zone.zoneId = 3;
        // The zone id 3 and format CODE_128 reappear in every details string asserted below.
        zone.format = "CODE_128";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void serverAt(String baseUrl) {
        // commit() writes synchronously, so the next check already sees the new base URL and no
        // online_check_url.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", baseUrl)
                .remove("online_check_url").commit();
    }

    @Test
    public void serialNumberIsCheckedOnline() {
        // The two-value form sends a part number together with the serial number. The single-value
        // form below sends the serial number alone.
        assertEquals(Boolean.TRUE, online.checkSerialNumberOnline(
                new OnlineCompareRequest("PN-77", "part_number", "SN12345", "serial_number", zone)));
        assertEquals("Zone=3;API online, result : true;CODE_128", zone.result.details);
        assertEquals(Boolean.FALSE, online.checkSerialNumberOnline(new OnlineCompareRequest("SN00000", "serial_number", zone)));
        assertEquals("API online, result : false", zone.value);
    }

    @Test
    public void veoMarkGifIsShownUnknownMarkFailsAndSilenceTimesOut() throws Exception {
        // A known mark returns non-null and shows one image. The unknown VM-9999 returns FALSE and
        // shows nothing further, so the list stays at one entry.
        assertNotNull(online.checkVeoMarkOnline(new VeoMarkRequest("VM-0042", "veomark", zone)));
        assertTrue(callback.shown.get(0).startsWith("R0lGOD")); // "GIF8" in Base64
        assertEquals(Boolean.FALSE, online.checkVeoMarkOnline(new VeoMarkRequest("VM-9999", "veomark", zone)));
        assertEquals(1, callback.shown.size());

        // A reply without a message fails the check as well.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // The declared length, 7, matches the byte count of "INVALID".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("INVALID".getBytes());
            exchange.close();
        });
        bare.start();
        serverAt("http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        assertEquals(Boolean.FALSE, online.checkVeoMarkOnline(new VeoMarkRequest("VM-0042", "veomark", zone)));
        bare.stop(0);

        // A server that never answers: the check gives up and reports the zone offline.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try (Socket ignored = silent.accept()) {
                    // The accepted connection is held open without a reply for longer than the
                    // check waits. The thread is a daemon so it cannot keep the JVM alive.
                    Thread.sleep(25000);
                } catch (Exception ignored) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            serverAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertNull(online.checkVeoMarkOnline(new VeoMarkRequest("VM-0042", "veomark", zone)));
            assertEquals("Zone=3;API offline or wrong barcode;CODE_128", zone.result.details);
        }
    }
}
