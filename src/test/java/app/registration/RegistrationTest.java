/*
 * Opens the registration activity in Robolectric against a test server on a free port and follows
 * each path through it. The paths are the disclaimer, automatic registration with status polling,
 * failure after repeated checks, no network, a deleted device, a choice among several servers,
 * manual e-mail entry, and touch codes that add servers. Setup points both the single-server and
 * the server-list settings at the one server and marks the disclaimer accepted, so most tests
 * start past it. Tests move forward by idling the main looper and polling. They read results from
 * preferences, the server's recorded requests and devices, and the next activity started.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinolin.scrypto.controller.login.LoginActivity;
import com.prinolin.scrypto.controller.registration.FlavoredRegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.fragments.DisclaimerFragment;
import app.fragments.MultiServerRegistrationFragment;
import app.fragments.NoUserRegistrationFragment;
import app.fragments.RegistrationCheckingFragment;
import scryptoTRACE.codepub.R;
import server.StandInServer;

/**
 * The registration screens, opened as the login opens them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so stop can pause, stop and destroy the activity a test opened; it stays null when a
     * test fails before building one.
     */
    private ActivityController<FlavoredRegistrationActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File("stubs/server-data"));
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With a single URL in server_urls the screen opens on the no-user form; severalServers
        // replaces the list to get the server choice.
        prefs.edit().putString("server_url", server.baseUrl()).putString("server_urls", server.baseUrl())
                .putBoolean("disclaimer_key", true).commit();
    }

    @After
    public void stop() {
        server.stop();
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * The timeout is given on each call because some waits, such as the six status checks, need up
     * to 90 seconds. Each round runs pending main-looper work and then sleeps 20 ms so that
     * background requests can finish.
     */
    private static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private FlavoredRegistrationActivity open() {
        controller = Robolectric.buildActivity(FlavoredRegistrationActivity.class,
                new Intent(app, FlavoredRegistrationActivity.class)).setup();
        // Idling once more runs work posted during setup, such as fragment transactions, before
        // the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Fragment content(FlavoredRegistrationActivity activity) {
        // Idles first so that a fragment change committed a moment ago is what findFragmentById
        // sees.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame_registration);
    }

    private boolean opened(Class<?> screen) {
        // Peeks rather than takes, so polling does not use up the intent and later checks still
        // see it.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private String username() {
        return prefs.getString("username", "");
    }

    private void severalServers() {
        // Two zones with two URLs for the same server, the second written with localhost instead
        // of 127.0.0.1. Both reach the server, but the saved URL shows which one was chosen.
        prefs.edit().putString("server_zones", "Local,Second")
                .putString("server_urls", server.baseUrl() + "," + server.baseUrl().replace("127.0.0.1", "localhost")).commit();
    }

    @Test
    public void disclaimerAcceptedOnceThenReadOnlyWithBackButton() throws Exception {
        // Removing disclaimer_key and turning auto-validation off makes the login open
        // registration, which starts on the disclaimer with its buttons shown.
        prefs.edit().remove("disclaimer_key").commit();
        server.setAutoValidate(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> opened(FlavoredRegistrationActivity.class), 30000);
        // The intent the login started is used as it stands, so the activity opens exactly as the
        // login asked.
        controller = Robolectric.buildActivity(FlavoredRegistrationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        FlavoredRegistrationActivity activity = controller.get();

        View disclaimer = content(activity).getView();
        assertTrue(content(activity) instanceof DisclaimerFragment);
        assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.disclaimer_buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        disclaimer.findViewById(R.id.disclaimer_accept_button).performClick();
        assertTrue(prefs.getBoolean("disclaimer_key", false));
        assertTrue(content(activity) instanceof NoUserRegistrationFragment);

        // Asking for the disclaimer with false shows it again read-only: buttons hidden, back
        // button still shown, and back finishes the activity.
        activity.requestDisclaimer(false);
        assertEquals(View.GONE, content(activity).getView().findViewById(R.id.disclaimer_buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneServerRegistersAndPollsUntilValidated() throws Exception {
        FlavoredRegistrationActivity activity = open();
        // The device number is taken from the activity's configuration manager, so the test
        // follows whatever number the activity uses.
        String device = activity.configManager.getAppNumber(activity);
        await(() -> server.device(device) != null, 30000);
        // With no user typed in, the registration e-mail is built from the device number.
        assertEquals(device + "_noreg@registration.example", server.device(device).email);
        // With auto-validation on, a status check confirms the device. The login then opens,
        // validation is saved, and the username becomes the registered e-mail.
        await(() -> opened(LoginActivity.class), 30000);
        assertTrue(prefs.getBoolean("account_validation", false));
        assertEquals(server.device(device).email, username());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sixFailedChecksShowTheErrorAndClearTheUsername() throws Exception {
        // With validation off no status check confirms the device. After the sixth check the error
        // shows, the username set by registering is cleared, and no retry is offered.
        server.setAutoValidate(false);
        NoUserRegistrationFragment fragment = (NoUserRegistrationFragment) content(open());
        // Waiting for the username first makes sure the registration went out before the long wait
        // for the error.
        await(() -> !username().isEmpty(), 30000);
        await(() -> fragment.errorView.getVisibility() == View.VISIBLE, 90000);
        assertEquals("", username());
        assertFalse(prefs.getBoolean("account_validation", true));
        // Only paths ending in status are counted, so the registration request itself is left out.
        assertEquals(6, server.requestPaths().stream().filter(p -> p.endsWith("status")).count());
        assertEquals(View.GONE, fragment.retryButton.getVisibility());
        assertFalse(opened(LoginActivity.class));
    }

    @Test
    public void noConnectionShowsTheRetryButton() throws Exception {
        // Stopping the server before opening makes the first request fail to connect, which shows
        // the no-connection text and the retry button.
        server.stop();
        NoUserRegistrationFragment fragment = (NoUserRegistrationFragment) content(open());
        await(() -> fragment.retryButton.getVisibility() == View.VISIBLE, 30000);
        assertEquals(app.getString(R.string.registration_no_connection), fragment.statusView.getText().toString());
        assertEquals("", username());
    }

    @Test
    public void deletedDeviceShowsTheServerMessage() throws Exception {
        prefs.edit().putString("app_number", "dev-9").commit();
        // The device is registered under the e-mail the screen would build and then marked
        // deleted, so its status check returns the server's message, which appears in the status
        // view.
        server.registerDevice("dev-9_noreg@registration.example", "dev-9");
        server.setDeviceState("dev-9", StandInServer.State.DELETE, null);
        NoUserRegistrationFragment fragment = (NoUserRegistrationFragment) content(open());
        await(() -> fragment.retryButton.getVisibility() == View.VISIBLE, 30000);
        assertEquals("This device has been removed", fragment.statusView.getText().toString());
        assertEquals("", username());
    }

    @Test
    public void serverChoiceSavesAndUsesTheChosenServer() throws Exception {
        severalServers();
        server.setAutoValidate(false);
        FlavoredRegistrationActivity activity = open();
        MultiServerRegistrationFragment fragment = (MultiServerRegistrationFragment) content(activity);
        // With more than one server the screen shows the advertisement title.
        assertEquals(app.getString(R.string.registration_advertisement), activity.titleText.getText().toString());

        // Selecting the second entry saves its zone name and switches the registration URL to that
        // server before anything is sent.
        fragment.serverSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = server.baseUrl().replace("127.0.0.1", "localhost");
        assertEquals("Second", prefs.getString("server_zone", null));
        assertEquals(chosen + "register", activity.configManager.getRegistrationServerUrl());

        activity.findViewById(R.id.registerButtonNoUser).performClick();
        String device = activity.configManager.getAppNumber(activity);
        await(() -> server.device(device) != null, 30000);
        // The status URL follows the same choice, built from the chosen base URL.
        assertEquals(chosen + "status", activity.configManager.getStatusServerUrl());
    }

    @Test
    public void manualRegistrationShowsTheStatusAndTriesAgain() throws Exception {
        // The manual flag is kept in its own preference file, not in the default preferences.
        app.getSharedPreferences("registration_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("manual_registration", true).commit();
        FlavoredRegistrationActivity activity = open();
        String device = activity.configManager.getAppNumber(activity);
        EditText email = activity.findViewById(R.id.registerEmail);
        assertEquals(device + "_noreg@noreply.example", email.getText().toString());

        // An invalid e-mail must be stopped before any request, so after a short wait with the
        // looper idled the server has seen nothing.
        email.setText("not an e-mail");
        activity.findViewById(R.id.registerButton).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requestPaths().isEmpty());

        email.setText("a@b.example");
        activity.findViewById(R.id.registerButton).performClick();
        await(() -> content(activity) instanceof RegistrationCheckingFragment, 30000);
        assertEquals("Registration received for a@b.example",
                ((TextView) activity.findViewById(R.id.registration_checking_message)).getText().toString());
        // The first attempt ends on the checking screen with the server's message. Retry goes back
        // to the form, where the e-mail is typed again and the second attempt leads on to the
        // login.
        assertEquals(device, server.device(device).deviceNo);

        activity.findViewById(R.id.registration_checking_retry).performClick();
        EditText again = content(activity).getView().findViewById(R.id.registerEmail);
        again.setText("a@b.example");
        activity.findViewById(R.id.registerButton).performClick();
        await(() -> opened(LoginActivity.class), 30000);
        assertTrue(prefs.getBoolean("account_validation", false));
    }

    @Test
    public void manualRegistrationWithoutNetworkSendsNothing() throws Exception {
        // With no active network the button shows the no-connection text at once, and no request
        // reaches the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.getSharedPreferences("registration_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("manual_registration", true).commit();
        FlavoredRegistrationActivity activity = open();
        activity.findViewById(R.id.registerButton).performClick();
        TextView noConnection = activity.findViewById(R.id.registration_no_connection);
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        assertEquals(app.getString(R.string.registration_no_connection), noConnection.getText().toString());
        Thread.sleep(300);
        assertTrue(server.requestPaths().isEmpty());
    }

    @Test
    public void touchCodesAddServerListsOnceAndTooManyFingersWarn() throws Exception {
        severalServers();
        MultiServerRegistrationFragment fragment = (MultiServerRegistrationFragment) content(open());
        // The two entries come from severalServers.
        assertEquals(2, fragment.serverAdapter.getCount());

        // Taps of 4, 5 and 1 fingers add the Local test entry. Zones and URLs grow together so
        // their indexes keep matching, and the same taps again add nothing.
        tap(fragment, 4, 5, 1);
        assertEquals(3, fragment.serverAdapter.getCount());
        assertEquals("Local test", fragment.serverAdapter.getItem(2));
        assertEquals(fragment.serverZones.size(), fragment.serverUrls.size());
        tap(fragment, 4, 5, 1);
        assertEquals(3, fragment.serverAdapter.getCount());
        // A different sequence, 5, 3, 5, adds a second entry after the first.
        tap(fragment, 5, 3, 5);
        assertEquals("Local integration", fragment.serverAdapter.getItem(3));

        // A single tap with six fingers shows the warning toast instead of being read as part of a
        // code.
        tap(fragment, 6);
        assertEquals(app.getString(R.string.multi_touch_warnin_msg), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the screen with the given numbers of fingers, one tap after the other. */
    private static void tap(NoUserRegistrationFragment fragment, int... taps) {
        // Each tap is one ACTION_DOWN, then a pointer-down for each further finger, then one
        // ACTION_UP, all sent to the fragment's content view.
        for (int fingers : taps) {
            fragment.touchDetector.onTouch(fragment.contentView, touch(MotionEvent.ACTION_DOWN, 1));
            for (int n = 2; n <= fingers; n++) {
                // The new pointer's index goes into the action's index bits. For the third finger,
                // index 2 shifted by ACTION_POINTER_INDEX_SHIFT (8) gives 0x200, and combined with
                // ACTION_POINTER_DOWN (5) that makes 0x205.
                fragment.touchDetector.onTouch(fragment.contentView, touch(MotionEvent.ACTION_POINTER_DOWN
                        | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n));
            }
            // The up event carries a single pointer, so the extra fingers are not lifted one by
            // one.
            fragment.touchDetector.onTouch(fragment.contentView, touch(MotionEvent.ACTION_UP, 1));
        }
    }

    /**
     * Builds a touchscreen event whose pointers are fingers with ids 0 to pointers-1. They sit 20
     * px apart starting at x=10 (10, 30, 50, ...), all at y=50, with down time and event time both
     * now.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 20 * i + 10;
            coords[i].y = 50;
        }
        long now = SystemClock.uptimeMillis();
        // After coords come meta state, button state, x and y precision, device id, edge flags,
        // source and flags.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
