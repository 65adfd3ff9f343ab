package app.scanner.core.util;

import android.app.Activity;
import android.content.Context;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import app.scanner.core.activity.BaseActivity;

/**
 * Gives every screen the one ConfigurationManager of the app.
 */
public class ConfigHelper {
    private static ConfigurationManager instance;

    /**
     * Creates the app's ConfigurationManager when needed, stores any server URL missing from the
     * settings with its default, and sets it as the activity's configManager.
     */
    public static ConfigurationManager init(Activity activity) {
        Context appContext = activity.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ConfigurationManager(appContext);
        }
        ConfigurationManagerBase.saveDefaultUrls(appContext, true);
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).configManager = instance;
        }
        return instance;
    }
}
