package app.scanner.core.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.dao.DBInterface;
import com.prinolin.scrypto.dao.SugarORMDB;

import app.scanner.core.util.ConfigHelper;
import core.app.AppInfo;

/**
 * Base of the app's screens: the shared configuration, the database and the account actions.
 * onCreate sets no content view, so subclasses can still request window features.
 */
public abstract class BaseActivity extends Activity {

    /** How a scan screen captures: ONLY captures at the first touch. */
    public enum ScanMode {
        ONLY
    }

    /** The app's package name, set by the first screen created. */
    public static String packageName;

    public ConfigurationManager configManager;
    public DBInterface database;
    /** The flavour's part of the configuration and upload queries ("" or starting with '&'). */
    public String configPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getPackageName();
        ConfigHelper.init(this);
        database = new SugarORMDB(getApplicationContext());
    }

    /** With the location permission, stores the last known location (GPS, else network). */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            ConfigurationManagerBase.setLocation(location != null ? location
                    : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
    }

    /** Replaces the content of the container with the fragment. */
    public void replaceFragment(Fragment fragment, int containerId, String tag) {
        getFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }

    /** Screens that can show the disclaimer override this. */
    public void requestDisclaimer(boolean showAcceptance) {
    }

    /** Forgets the account: the username and its validation. */
    public void clearData() {
        configManager.saveUsername("");
        configManager.saveAccountValidation(false);
    }

    /** The stored account is not the server's: it is cleared and the login flow starts again. */
    public void handleWrongUser() {
        clearData();
        AppInfo.openMain(this);
    }

    /** Before the uninstall request: the account, the configuration and the database are wiped. */
    public void prepareUninstall() {
        clearData();
        configManager.deleteConfiguration();
        database.zapDatabase(false, false, false, false);
    }
}
