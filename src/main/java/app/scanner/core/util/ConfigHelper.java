package app.scanner.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : ConfigurationManagerBase.URL_KEYS) {
            if (!prefs.contains(key)) {
                editor.putString(key, ConfigurationManagerBase.getDefaultUrl(appContext, key));
            }
        }
        editor.commit();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).configManager = instance;
        }
        return instance;
    }
}
