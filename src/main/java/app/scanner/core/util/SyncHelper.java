package app.scanner.core.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import app.net.task.SyncCheckTask;
import core.app.AppInfo;

/**
 * Starts the status check of the login and migrates settings between app versions.
 */
public class SyncHelper {
    /** The PIN the user typed; sent once with the next status check. */
    public static String pin;

    /**
     * Runs the status check task with the account, device and version values, in the order
     * SyncCheckTask reads them. A typed PIN goes with it and is then forgotten.
     */
    public static void startSyncCheck(Activity activity, ConfigurationManager configManager, SyncCheckTask task) {
        String label = "";
        PackageManager packageManager = activity.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            label = packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // the label stays empty
        }
        String phone = configManager.getUserPhoneNumber();
        String typedPin = pin;
        pin = null;
        task.execute(
                ConfigurationManagerBase.getLocation(),
                "Android - " + label + " v" + AppInfo.getVersion(activity),
                "" + configManager.getUserId(),
                configManager.getUsername(),
                configManager.getStatusServerUrl(),
                configManager.getAppNumber(activity),
                typedPin,
                null,
                Build.MANUFACTURER,
                Build.MODEL,
                phone != null ? phone : "");
    }

    /**
     * Settings from before minVersion get the server URLs of this version: with resetUrls, every
     * stored server URL is set back to its default.
     */
    public static void migrateSettings(int configVersion, int appVersion, int minVersion,
                                       ConfigurationManager configManager, boolean resetUrls) {
        if (configVersion < minVersion && appVersion >= minVersion && resetUrls) {
            ConfigurationManagerBase.saveDefaultUrls(configManager.context, false);
        }
    }
}
