/*
 * Saves one boolean preference by opening an editor, setting the key and applying it in one call.
 */
package app.scan.core.util;

import android.content.SharedPreferences;

/**
 * Small preference writers.
 */
public class PreferenceUtils {

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // reporting no success.
        preferences.edit().putBoolean(key, value).apply();
    }
}
