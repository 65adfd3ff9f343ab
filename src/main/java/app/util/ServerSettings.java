package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.util.ArrayList;

/**
 * Reads and writes the settings in the default SharedPreferences, among them the chosen server.
 * <p>
 * The chosen server is stored as its base URL ("server_url") and its zone ("server_zone"); every
 * endpoint URL then follows the new base.
 */
public final class ServerSettings {

    /**
     * Stores the chosen server (base URL and zone) and points every endpoint URL at it.
     */
    public static void save(String url, String zone, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("server_url", url).putString("server_zone", zone).commit();
        ServerListHelper.selectedZone = zone;

        // The defaults are built from the base URL stored just above.
        ConfigurationManagerBase.saveDefaultUrls(context, false);
    }

    /**
     * Stores the zone chosen in the settings (its value, or else its label, names a zone of the
     * server list) together with the base URL of that zone. The endpoint URLs are reset by the caller.
     */
    public static void saveServerZone(String value, String label, Context context) {
        ArrayList<String> zones = ServerListHelper.getServerZones(context);
        ArrayList<String> urls = ServerListHelper.getServerUrls();
        int index = zones.indexOf(value) != -1 ? zones.indexOf(value) : zones.indexOf(label);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("server_zone", value);
        if (index != -1) {
            editor.putString("server_url", urls.get(index));
        }
        editor.commit();
        ServerListHelper.selectedZone = value;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getInt(SharedPreferences prefs, String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void setInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
