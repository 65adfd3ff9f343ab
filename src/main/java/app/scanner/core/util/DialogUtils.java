package app.scanner.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import app.scanner.access.permission.PermissionHelper;

/**
 * The dialogs shown when permissions are denied.
 */
public class DialogUtils {

    /**
     * Explains why the permissions are needed; with requestOnOk, OK asks for them again.
     */
    public static void showPermissionDialog(final Activity activity, final PermissionHelper helper, PackageManager pm,
                                            String title, String message, String ok, String[] permissions,
                                            final int requestCode, final boolean requestOnOk, boolean cancelable) {
        show(activity, title, message, ok, cancelable, new Runnable() {
            @Override
            public void run() {
                if (requestOnOk) {
                    helper.requestPermissions(requestCode);
                }
            }
        });
    }

    /**
     * For permissions the system no longer asks for: OK opens the app's settings screen.
     */
    public static void showSettingsDialog(final Activity activity, final PackageManager pm, String title,
                                          String message, String ok, String[] permissions, boolean cancelable) {
        show(activity, title, message, ok, cancelable, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                if (intent.resolveActivity(pm) != null) {
                    activity.startActivity(intent);
                }
            }
        });
    }

    /** A dialog whose OK button closes it and then runs onOk. */
    private static void show(Activity activity, String title, String message, String ok, boolean cancelable,
                             final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onOk.run();
                    }
                })
                .show();
    }
}
