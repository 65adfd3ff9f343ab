package com.prinolin.scrypto.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import scryptoTRACE.codepub.R;

/**
 * App-wide state shared by every screen: the connection and expiry flags, the password for later
 * calls, the last known location and the server URL settings. The URLs default to the server set
 * in the string resource default_server_url (this machine).
 */
public abstract class ConfigurationManagerBase {

    /** Zones and URLs of the test servers, added to the server choice by a hidden gesture. */
    public static final ArrayList<String> PRINOLIN_TEST_SERVER_ZONES = new ArrayList<>();
    public static final ArrayList<String> PRINOLIN_TEST_SERVER_URLS = new ArrayList<>();

    public static final String[] URL_KEYS = {"config_url", "upload_url", "status_url", "profile_url",
            "registration_url", "request_url", "ack_url", "authentication_url", "online_check_url"};
    public static final String[] URL_PATHS = {"config?client=android", "upload?client=android", "status", "profile",
            "register", "request", "ack", "auth", "online"};

    private static boolean expired;
    private static boolean connected;
    private static Location location;
    /** The application context, kept for the static URL lookups. */
    public static Context appContext;

    public ConfigurationManagerBase(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setExpired(boolean value) {
        expired = value;
    }

    public static boolean isExpired() {
        return expired;
    }

    public static void setIsConnected(boolean value) {
        connected = value;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** The password sent with later calls; null while offline. */
    public static void setMessagePassword(String password) {
    }

    /** The last known location, or null when there is no fix. */
    public static Location getLocation() {
        return location;
    }

    public static void setLocation(Location value) {
        location = value;
    }

    public static double getCurrentLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public static double getCurrentLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * The default URL of a server endpoint: the stored server base (pref server_url, by default
     * the string resource default_server_url) followed by the endpoint's path.
     */
    public static String getDefaultUrl(Context context, String key) {
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.default_server_url));
        for (int i = 0; i < URL_KEYS.length; i++) {
            if (URL_KEYS[i].equals(key)) {
                return base + URL_PATHS[i];
            }
        }
        return base;
    }

    /**
     * Stores the default URL of every server endpoint, or with missingOnly of those not stored yet
     * (UploadTask reads its URL from the settings without a default).
     */
    public static void saveDefaultUrls(Context context, boolean missingOnly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : URL_KEYS) {
            if (!missingOnly || !prefs.contains(key)) {
                editor.putString(key, getDefaultUrl(context, key));
            }
        }
        editor.commit();
    }

    /** The URL stored under key, or its default. */
    public static String getUrl(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, getDefaultUrl(context, key));
    }

    /** The serial number / VeoMark online check URL (pref online_check_url). */
    public static String getOnlineCheckServerUrl() {
        return getUrl(appContext, "online_check_url");
    }
}
