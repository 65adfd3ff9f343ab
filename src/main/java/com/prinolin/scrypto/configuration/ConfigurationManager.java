package com.prinolin.scrypto.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;

import com.prinolin.scrypto.scheduler.ProfileUpdateRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model.Product;
import app.util.DateFormatter;

import scryptoTRACE.codepub.R;

/**
 * The app's settings in the default SharedPreferences (account, server URLs, dates, versions,
 * user profile) and the configuration XML last received from the server, which is kept in a file
 * so that it is still known after a restart.
 */
public class ConfigurationManager extends ConfigurationManagerBase {
    public static final String TAG = ConfigurationManager.class.getSimpleName();
    public static final String CONFIG_FILE = "configuration.xml";
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    public final Context context;
    public final SharedPreferences prefs;
    private ConfigXmlReader xmlReader;

    public ConfigurationManager(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // ---- account ----

    /** The registered e-mail, "" when there is none. */
    public String getUsername() {
        return prefs.getString("username", "");
    }

    public void saveUsername(String username) {
        prefs.edit().putString("username", username).commit();
    }

    /** The Basic-auth password: the device number. */
    public String getPassword(Context context) {
        return getAppNumber(context);
    }

    /** A stable device number, made once and kept in the settings. */
    public String getAppNumber(Context context) {
        String number = prefs.getString("app_number", null);
        if (number == null) {
            number = UUID.randomUUID().toString();
            prefs.edit().putString("app_number", number).commit();
        }
        return number;
    }

    /** The device hash the configuration carries, or null without a configuration. */
    public String getUserImei() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null ? reader.imei : null;
    }

    public boolean getAccountValidation() {
        return prefs.getBoolean("account_validation", false);
    }

    public void saveAccountValidation(boolean validated) {
        prefs.edit().putBoolean("account_validation", validated).commit();
    }

    /** The user id of the last configuration, 0 when unregistered. */
    public int getUserId() {
        return prefs.getInt("user_id", 0);
    }

    /** True for the flavour where devices register without an e-mail. */
    public boolean hasNoUserRegistration() {
        return context.getResources().getBoolean(R.bool.no_user_registration);
    }

    public void savePhoneNumber(String phoneNumber) {
        prefs.edit().putString("user_phone_number", phoneNumber).commit();
    }

    public void saveServerMessage(String message) {
        prefs.edit().putString("server_message", message).commit();
    }

    public String getServerMsg() {
        return prefs.getString("server_message", null);
    }

    public void saveServerResponseStatus(int status) {
        prefs.edit().putInt("server_response_status", status).commit();
    }

    public int getServerResponseStatus() {
        return prefs.getInt("server_response_status", 0);
    }

    // ---- server URLs ----

    public String getConfigurationServerUrl() {
        return getUrl(context, "config_url");
    }

    public String getStatusServerUrl() {
        return getUrl(context, "status_url");
    }

    public String getSyncStatusServerUrl() {
        return getUrl(context, "ack_url");
    }

    public String getRegistrationServerUrl() {
        return getUrl(context, "registration_url");
    }

    /** The contact and material request URL, with the device number. */
    public String getServerURLwithParameters(Context context) {
        return getUrl(context, "request_url") + getUrlExtension(context);
    }

    /** The query appended to the ack URL and to every file URL of the configuration. */
    public String getUrlExtension(Context context) {
        return "?device_no=" + getAppNumber(context);
    }

    public void saveStringPreferences(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    // ---- dates ----

    public void saveConnectionDate(Date date) {
        prefs.edit().putString("connection_date", DateFormatter.format(date)).commit();
    }

    public String getConnecionDate() {
        return prefs.getString("connection_date", null);
    }

    public void saveSynchroDate(String key, Date date) {
        prefs.edit().putString(key, DateFormatter.format(date)).commit();
    }

    public String getSynchrDate() {
        return prefs.getString("synchro_date", null);
    }

    /**
     * Days since the last synchronization, or -1 when it is older than the allowed maximum
     * (integer resource max_days_without_sync). Without any synchronization yet it is 0.
     */
    public int checkLastSynchronization() {
        Date last = DateFormatter.toDate(getSynchrDate());
        if (last == null) {
            return 0;
        }
        long days = (System.currentTimeMillis() - last.getTime()) / DAY_MS;
        return days > context.getResources().getInteger(R.integer.max_days_without_sync) ? -1 : (int) days;
    }

    // ---- versions ----

    /** The app version the settings were last migrated to. */
    public int getVersion() {
        return prefs.getInt("version", 0);
    }

    public void saveVersion(int version) {
        prefs.edit().putInt("version", version).commit();
    }

    public int getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The version of the configuration XML, or null without one. */
    public String getXmlVersion() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null ? reader.version : null;
    }

    // ---- user profile: a changed value is stored and sent in the background ----

    public String getUserLastName() {
        return prefs.getString("user_last_name", null);
    }

    public void setUserLastName(String value) {
        saveProfileValue("user_last_name", value);
    }

    public String getUserPhoneNumber() {
        return prefs.getString("user_phone_number", null);
    }

    public void setUserPhoneNumber(String value) {
        saveProfileValue("user_phone_number", value);
    }

    public String getUserAddress() {
        return prefs.getString("user_address", null);
    }

    public void setUserAddress(String value) {
        saveProfileValue("user_address", value);
    }

    public String getUserZipCode() {
        return prefs.getString("user_zip_code", null);
    }

    public void setUserZipCode(String value) {
        saveProfileValue("user_zip_code", value);
    }

    public String getUserCity() {
        return prefs.getString("user_city", null);
    }

    public void setUserCity(String value) {
        saveProfileValue("user_city", value);
    }

    /** The country name. */
    public String getUserCountry() {
        return prefs.getString("user_country", null);
    }

    public void setUserCountry(String value) {
        saveProfileValue("user_country", value);
    }

    /** The language name. */
    public String getUserLanguage() {
        return prefs.getString("user_language", null);
    }

    public void setUserLanguage(String value) {
        saveProfileValue("user_language", value);
    }

    /**
     * Stores a changed profile value, flags PROFILE_NEED_TO_BE_UPDATED and hands the whole
     * profile to UpdateProfileWorker. An unchanged value does nothing.
     */
    private void saveProfileValue(String key, String value) {
        if (value != null && value.equals(prefs.getString(key, null))) {
            return;
        }
        prefs.edit().putString(key, value).putBoolean("PROFILE_NEED_TO_BE_UPDATED", true).commit();
        Data data = new Data.Builder()
                .putString("last_name", getUserLastName())
                .putString("phone_number", getUserPhoneNumber())
                .putString("address", getUserAddress())
                .putString("zip", getUserZipCode())
                .putString("city", getUserCity())
                .putString("country_code", getUserCountry())
                .putString("language_code", getUserLanguage())
                .putString("auth_username", getUsername().trim())
                .putString("auth_password", getPassword(context))
                .putString("auth_url", getUrl(context, "profile_url"))
                .build();
        ProfileUpdateRequest.enqueue(context, data);
    }

    // ---- the configuration XML ----

    /**
     * Parses a downloaded configuration and, when it is valid, keeps it (in memory and in a file)
     * with its user id.
     *
     * @return false when the XML cannot be parsed
     */
    public boolean loadConfigFile(byte[] xml, Context context) {
        ConfigXmlReader reader;
        try {
            reader = new ConfigXmlReader(xml, getAppNumber(context));
        } catch (Exception e) {
            Log.w(TAG, "Invalid configuration", e);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(this.context.getFilesDir(), CONFIG_FILE))) {
            out.write(xml);
        } catch (IOException e) {
            Log.w(TAG, "Configuration not saved", e);
        }
        xmlReader = reader;
        prefs.edit().putInt("user_id", reader.userId).commit();
        return true;
    }

    /** The parsed configuration: the last loaded one, or the saved one; null when there is none. */
    public ConfigXmlReader getXMLReader() {
        if (xmlReader == null) {
            File file = new File(context.getFilesDir(), CONFIG_FILE);
            if (file.exists()) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] xml = new byte[(int) in.length()];
                    in.readFully(xml);
                    xmlReader = new ConfigXmlReader(xml, getAppNumber(context));
                } catch (Exception e) {
                    Log.w(TAG, "Saved configuration unreadable", e);
                }
            }
        }
        return xmlReader;
    }

    /** Forgets the configuration, in memory and on disk. */
    public void deleteConfiguration() {
        xmlReader = null;
        new File(context.getFilesDir(), CONFIG_FILE).delete();
    }

    /** The products of the configuration keyed by id, or null without a configuration. */
    public Map<Integer, Product> getProducts() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null ? reader.products : null;
    }

    /** Nothing to do: getMenu and getMapStyle load the saved configuration when first read. */
    public void setCurrentStyleMapAndMenu(Activity activity) {
    }

    public Menu getMenu() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null ? reader.menu : new Menu(false, false);
    }

    /** The style maps by key. */
    public Map<String, Map> getMapStyle() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null ? reader.styles : Collections.<String, Map>emptyMap();
    }

    /** Recycles the bitmaps held by the style maps. */
    public void recycleBitmapInStyleMap() {
        for (Map style : getMapStyle().values()) {
            for (Object value : style.values()) {
                if (value instanceof Bitmap) {
                    ((Bitmap) value).recycle();
                }
            }
        }
    }

    public boolean isCP1FlashRequired() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null && reader.cp1Flash;
    }

    /** The drawable ids of the help pictures, in the configuration's order. */
    public Iterable<Integer> getHelpOrderedPictures() {
        List<Integer> ids = new ArrayList<>();
        ConfigXmlReader reader = getXMLReader();
        if (reader != null) {
            for (String name : reader.helpPictures) {
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (id != 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public String getAboutApplicationTitle() {
        ConfigXmlReader reader = getXMLReader();
        return reader != null && reader.aboutTitle != null && !reader.aboutTitle.isEmpty()
                ? reader.aboutTitle : context.getString(R.string.app_name);
    }

    /** The address for the about screen, as HTML. */
    public String getAboutAddress(Context context) {
        ConfigXmlReader reader = getXMLReader();
        return reader != null && reader.aboutAddress != null ? reader.aboutAddress : "";
    }
}
