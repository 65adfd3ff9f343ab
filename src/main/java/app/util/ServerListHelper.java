package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scryptoTRACE.codepub.R;

/**
 * The servers the user can register with, as two parallel lists: the zone names and the base URLs
 * (the same index describes the same server).
 * <p>
 * The lists are the settings "server_zones" and "server_urls" (comma-separated), by default the
 * resource arrays of the same names, whose URLs point at this machine. Extra lists that the hidden
 * touch codes add are loaded with them.
 */
public final class ServerListHelper {

    /**
     * Servers added by touch code 451 on the no-user registration screens
     */
    public static final ArrayList<String> testServerZones = new ArrayList<String>();
    public static final ArrayList<String> testServerUrls = new ArrayList<String>();

    /**
     * Servers added by touch code 451 on the e-mail registration screen
     */
    public static final ArrayList<String> productionZones = new ArrayList<String>();
    public static final ArrayList<String> productionUrls = new ArrayList<String>();

    /**
     * The zone stored as chosen, preselected in the server spinners
     */
    public static String selectedZone;

    /**
     * The first zone of the list, stored when there is nothing to choose
     */
    public static String defaultServerZone;

    /**
     * The URLs loaded with the zones by the last getServerZones call
     */
    private static final ArrayList<String> serverUrls = new ArrayList<String>();

    /**
     * A fresh copy of the server URLs, parallel to the zones last returned by getServerZones.
     */
    public static ArrayList<String> getServerUrls() {
        return new ArrayList<String>(serverUrls);
    }

    /**
     * Loads the server lists from the settings and returns a fresh copy of the zones.
     */
    public static ArrayList<String> getServerZones(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> zones = readList(prefs, "server_zones", context.getResources().getStringArray(R.array.server_zones));
        List<String> urls = readList(prefs, "server_urls", context.getResources().getStringArray(R.array.server_urls));

        serverUrls.clear();
        serverUrls.addAll(urls);
        defaultServerZone = zones.isEmpty() ? null : zones.get(0);
        selectedZone = prefs.getString("server_zone", defaultServerZone);

        if (testServerZones.isEmpty()) {
            load(context, testServerZones, R.array.test_server_zones, testServerUrls, R.array.test_server_urls);
            load(context, productionZones, R.array.production_server_zones, productionUrls, R.array.production_server_urls);
            load(context, ConfigurationManagerBase.PRINOLIN_TEST_SERVER_ZONES, R.array.prinolin_test_server_zones,
                    ConfigurationManagerBase.PRINOLIN_TEST_SERVER_URLS, R.array.prinolin_test_server_urls);
        }
        return zones;
    }

    private static ArrayList<String> readList(SharedPreferences prefs, String key, String[] defaults) {
        String value = prefs.getString(key, TextUtils.join(",", defaults));
        return new ArrayList<String>(Arrays.asList(TextUtils.split(value, ",")));
    }

    private static void load(Context context, ArrayList<String> zones, int zonesId, ArrayList<String> urls, int urlsId) {
        zones.clear();
        zones.addAll(Arrays.asList(context.getResources().getStringArray(zonesId)));
        urls.clear();
        urls.addAll(Arrays.asList(context.getResources().getStringArray(urlsId)));
    }
}
