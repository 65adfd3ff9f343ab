package app.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.orm.SugarContext;
import com.prinolin.scrypto.controller.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import app.TestServer;
import app.scanner.core.util.SyncHelper;
import server.StandInServer;

/**
 * Starts the stand-in server on a free loopback port, points the app's server setting at it and
 * stores a registered, validated account (a@b.example on device dev-1).
 */
public abstract class LoginTestBase {
    protected StandInServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // a PIN typed in an earlier test that never reached its status check is not sent
        SyncHelper.pin = null;
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("server_url", server.baseUrl()).putString("username", "a@b.example")
                .putBoolean("account_validation", true).putString("app_number", "dev-1").putInt("version", 100).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        SugarContext.terminate();
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Waits for the next screen the login opens and returns its intent. */
    protected Intent awaitNext() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for a dialog other than the given one. */
    protected AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
