package app.net.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import c.c.a.ui.ServerResponse;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/**
 * The HTTP rules the login and registration flows rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPlumbingTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/server-data"));
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int reported;
    /** Held here: the task keeps its callback and manager only weakly, as the login screen holds them. */
    private final TaskCallback callback = new TaskCallback() {
        @Override
        public void onResult(int responseCode) {
            reported = responseCode;
        }

        @Override
        public void onFinished() {
        }
    };
    private ConfigurationManager manager;

    /** Downloads the configuration from url as the login does and returns what the callback was given. */
    private int configResult(String url) {
        manager = new ConfigurationManager(RuntimeEnvironment.getApplication());
        ConfigDownloadTask task = new ConfigDownloadTask(callback, manager, url, RuntimeEnvironment.getApplication());
        task.onPostExecute(task.doInBackground());
        return reported;
    }

    /** A configuration download refused with 401 reports an unauthorised user (login then opens registration). */
    @Test
    public void refusedConfigurationReportsUnauthorisedUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "a@b.example").putString("app_number", "not-registered").commit();
        assertEquals(TaskCallback.UNAUTORIZED_USER, configResult(server.baseUrl() + "config?client=android"));
    }

    /** A status check answered with a non-2xx status is an error (6), whatever the body says. */
    @Test
    public void failedStatusCheckIsAnError() {
        Object result = new SyncCheckTask(null).doInBackground(new Object[]{null, "Android - app v1", "0", "a@b.example",
                server.baseUrl() + "no-such-endpoint", "dev-1", "", "", "maker", "model", "+410123456789"});
        assertEquals(6, result);
    }

    /** A body shorter than its Content-Length does not count as downloaded, nor load as the configuration. */
    @Test
    public void shortDownloadIsRejected() throws Exception {
        String xml = "<configuration version=\"1\"><user id=\"1\"/></configuration>";
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread reply = new Thread(() -> {
                for (int i = 0; i < 2; i++) try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n" + xml).getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            });
            reply.start();
            BaseDownloadTask task = new BaseDownloadTask() {
                @Override
                protected Integer doInBackground(String... params) {
                    return null;
                }
            };
            boolean done = task.download(null, "http://127.0.0.1:" + server.getLocalPort() + "/file", 0, 0, false, new ByteArrayOutputStream());
            assertFalse(done);
            assertEquals(200, task.statusCode);
            assertEquals(TaskCallback.GENERAL_FAILURE_STATUS, configResult("http://127.0.0.1:" + server.getLocalPort() + "/config?client=android"));
            reply.join(5000);
        }
    }

    /** The status check trims the ACK, keeps the MSG text and maps unknown or missing ACKs to 7. */
    @Test
    public void statusCheckReplyIsParsed() {
        SyncCheckTask task = new SyncCheckTask(null);
        assertEquals(4, task.parseStatus("ACK= PIN MSG=Enter your PIN"));
        assertEquals("Enter your PIN", task.message);
        assertEquals(2, task.parseStatus("ACK=NO_SYNC"));
        assertNull(task.message);
        assertEquals(7, task.parseStatus("ACK=MAYBE"));
        assertEquals(7, task.parseStatus("Service unavailable"));
    }

    /** Registration strips only line breaks from the ACK, so surrounding spaces make it an error. */
    @Test
    public void registrationReplyIsParsed() {
        RegistrationRequest request = new RegistrationRequest(null, null, null);
        ServerResponse response = request.parseResponse("ACK=NEW_USER\nMSG=Check your mail");
        assertEquals(2, response.status);
        assertEquals("Check your mail", response.message);
        assertEquals(3, request.parseResponse("ACK=WRONG_DEVICE").status);
        assertEquals(4, request.parseResponse("ACK= REINSTALL").status);
    }
}
