/*
 * Sets this device's state on the test server, runs login() from LoginTestBase and follows what
 * the login does with it: PIN dialogs, an uninstall request, a restart without the account, or the
 * registration screen. awaitNext returns the next started activity intent. awaitDialog is handed
 * the dialog seen before whenever a new one is expected after it.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.prinolin.scrypto.controller.MainMenuActivity;
import com.prinolin.scrypto.controller.login.LoginActivity;
import com.prinolin.scrypto.controller.registration.FlavoredRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.net.task.TaskCallback;
import scryptoTRACE.codepub.R;
import server.StandInServer;

/**
 * What the server orders at login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginOrdersTest extends LoginTestBase {

    private void pinState() {
        // The server orders a PIN with this message and accepts "1234".
        server.setDeviceState("dev-1", StandInServer.State.PIN, "Please enter your PIN");
        server.device("dev-1").pin = "1234";
    }

    @Test
    public void pinRequestAgainThenOk() throws Exception {
        pinState();
        login();
        AlertDialog dialog = awaitDialog(null);
        assertEquals("Please enter your PIN", ((TextView) dialog.findViewById(R.id.pin_text)).getText().toString());

        // The neutral button asks for the PIN again. After "1234" is entered, the server has
        // received it in the last status and marked the device active.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog again = awaitDialog(dialog);
        ((EditText) again.findViewById(R.id.pin)).setText("1234");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertEquals("1234", server.device("dev-1").lastStatus.get("pin"));
        assertEquals(StandInServer.State.ACTIVE, server.device("dev-1").state);
    }

    @Test
    public void pinSkipLogsInAndCancelCloses() throws Exception {
        pinState();
        login();
        AlertDialog first = awaitDialog(null);
        // The negative button skips the PIN and still opens the main menu.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainMenuActivity.class.getName(), awaitNext().getComponent().getClassName());

        // The server is still in the PIN state, so a second login shows the dialog again, and
        // cancelling it finishes the activity.
        LoginActivity second = login();
        AlertDialog dialog = awaitDialog(first);
        dialog.cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void deleteAsksToUninstall() throws Exception {
        server.setDeviceState("dev-1", StandInServer.State.DELETE, "This device has been removed");
        LoginActivity activity = login();
        awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent uninstall = awaitNext();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall intent targets this app's own package URI.
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        // The username is cleared before the app asks to be uninstalled.
        assertEquals("", activity.configManager.getUsername());
        assertTrue(activity.isFinishing());
    }

    private void assertRestartedWithoutAccount() throws Exception {
        Intent restart = awaitNext();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task so no earlier screen remains.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs.getString("username", null));
        // The default is true, so false proves the flag was stored as false.
        assertFalse(prefs.getBoolean("account_validation", true));
    }

    @Test
    public void wrongDeviceClearsDataAndRestarts() throws Exception {
        server.setDeviceState("dev-1", StandInServer.State.WRONG_DEVICE, null);
        login();
        assertRestartedWithoutAccount();
    }

    @Test
    public void statusErrorClearsDataAndRestarts() throws Exception {
        // Pointing status_url at a missing path makes the status request fail, which leads to the
        // same restart as a wrong device.
        prefs.edit().putString("status_url", server.baseUrl() + "missing").commit();
        login();
        assertRestartedWithoutAccount();
    }

    @Test
    public void unauthorisedConfigurationOpensRegistration() throws Exception {
        // An unvalidated device is sent to registration, with the account validation flag stored
        // as false.
        server.device("dev-1").validated = false;
        login();
        assertEquals(FlavoredRegistrationActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertFalse(prefs.getBoolean("account_validation", true));
    }

    @Test
    public void deviceHashMismatchFailsLogin() throws Exception {
        prefs.edit().putString("username", "").commit();
        LoginActivity activity = login();
        // Intents from the login just started are dropped, so only effects of the result below are
        // seen.
        shadowOf(app).clearNextStartedActivities();
        // The configuration names the hash of "dev-2", while this device is "dev-1", so the result
        // fails the login.
        String xml = "<configuration version=\"1\"><user id=\"1\" imei=\"" + StandInServer.deviceHash("dev-2") + "\"/></configuration>";
        assertTrue(activity.configManager.loadConfigFile(xml.getBytes(StandardCharsets.UTF_8), activity));
        // The success result is delivered directly, after the configuration has been loaded.
        activity.onResult(TaskCallback.SUCCESS_STATUS);
        AlertDialog dialog = awaitDialog(null);
        assertEquals("Login failed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
