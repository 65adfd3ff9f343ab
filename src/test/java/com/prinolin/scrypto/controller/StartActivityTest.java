/*
 * Drives StartActivity through one Robolectric ActivityController across three stages that share
 * the same activity, so their order matters. The activity first asks for camera and fine location
 * with request code 775. A refusal that may still be explained brings a dialog whose OK asks
 * again, and a refusal that may not brings a dialog whose OK opens the app's details settings.
 * Once both permissions are granted, a splash fragment shows and the login screen starts about two
 * seconds later.
 */
package com.prinolin.scrypto.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.prinolin.scrypto.controller.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import scryptoTRACE.codepub.R;

/**
 * The start screen asks for the permissions, then the splash opens the login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One entry per name in PERMISSIONS, in the same order, so each permission is reported as
     * refused.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * Feeds the activity a refusal under the code it asked with, then cycles pause and resume as
     * the system does when its permission dialog closes.
     */
    private void deny(ActivityController<StartActivity> controller) {
        controller.get().onRequestPermissionsResult(775, PERMISSIONS, DENIED);
        controller.pause().resume();
    }

    @Test
    public void asksPermissionsThenSplashOpensLogin() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        // The later refusals reuse this code, so the activity has to accept 775 as its own
        // request.
        assertEquals(775, shadowOf(activity).getLastRequestedPermission().requestCode);

        // denied, still askable: the explanation's OK asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        deny(controller);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_required_dialog_title), shadowOf(dialog).getTitle());
        // Kept to compare by identity: after the click, a different request object shows that a
        // second request was made.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != firstRequest);

        // denied for good: the dialog points at the app settings
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        deny(controller);
        AlertDialog settingsDialog = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object, so the settings dialog is not the earlier one shown again.
        assertTrue(settingsDialog != dialog);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "AppDetails";
        // Registered before the click so the package manager can resolve the details intent for
        // this package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // granted: splash, then the login
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // The resume after the grant is what moves the activity on to the splash.
        controller.pause().resume();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("SPLASH_SCREEN_FRAGMENT_TAG"));
        // Runs the main looper's delayed work for two seconds, which covers the splash's wait
        // before it opens the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The start screen closes itself so that Back from the login does not return to it.
        assertTrue(activity.isFinishing());
    }
}
