package com.prinolin.scrypto.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import app.scanner.access.permission.PermissionHelper;
import app.scanner.access.permission.PermissionState;
import app.scanner.core.fragment.SplashFragment;
import app.scanner.core.util.DialogUtils;

import scryptoTRACE.codepub.R;

/**
 * The first Activity of scryptoTRACE.
 * <p>
 * The activity asks the permissions required by scryptoTRACE and, once they are granted, shows
 * the splash screen fragment {@link SplashFragment}.
 */
public class StartActivity extends Activity {

    /**
     * Handles all permissions required by scryptoTRACE. It is initialized in {@link #onCreate(Bundle)}
     * and used in {@link #onResume()} and {@link #onRequestPermissionsResult(int, String[], int[])}
     */
    public PermissionHelper permissionHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_activity);

        TextView appVersionTextView = (TextView) findViewById(R.id.textView_app_version);

        permissionHelper = new PermissionHelper(this) {
        };

    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
    }


    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The next onResume reads permissionHelper's requested flag and status to decide what to
        // show.
        permissionHelper
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * {@inheritDoc}
     * <p>
     * If all permissions are granted, the method starts {@link SplashFragment} by using a
     * {@link FragmentTransaction}. Otherwise it shows a permission dialog or requests the
     * permissions.
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        // The splash fragment is looked up by tag and reused, so resuming again never stacks a
        // second copy.
        if (permissionHelper.allGranted()) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            Fragment splashFragment = getFragmentManager()
                    .findFragmentByTag("SPLASH_SCREEN_FRAGMENT_TAG");
            if (splashFragment == null)
                splashFragment = new SplashFragment();

            fragmentTransaction.replace(
                    R.id.splash_disclaimer_fragment_container, splashFragment, "SPLASH_SCREEN_FRAGMENT_TAG");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();

        } else if (permissionHelper.requested) {
            PermissionState state = permissionHelper.status.state;
            if (state == PermissionState.DENIED_BUT_CAN_REQUEST) {
                DialogUtils.showPermissionDialog(
                        this,
                        permissionHelper,
                        getPackageManager(),
                        getString(R.string.permission_required_dialog_title),
                        getString(R.string.perimission_base_msg_dialog_msg),
                        getString(R.string.permission_dialog_ok_button),
                        permissionHelper.status.permissions,
                        775,
                        true,
                        false);
            } else if (state == PermissionState.DENIED_BUT_CAN_NOT_REQUEST) {
                DialogUtils.showSettingsDialog(this, getPackageManager(),
                        getString(R.string.permission_required_dialog_title),
                        getString(R.string.perimission_base_msg_dialog_msg),
                        getString(R.string.permission_dialog_ok_button),
                        permissionHelper.status.permissions, false);
            }
        } else {
            // This uses the same request code, 775, as the permission dialog.
            permissionHelper
                    .requestPermissions(775);
        }
    }
}
