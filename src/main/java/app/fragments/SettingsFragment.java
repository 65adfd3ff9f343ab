package app.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ServerListHelper;

import scryptoTRACE.codepub.R;

/**
 * The settings screen: the detection preferences, the server zone with the server URLs that follow
 * it, and the camera's picture sizes, largest first.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Stores the default URL of the key for the server zone saved last, and shows it.
     */
    public static void resetUrlPreference(SettingsFragment fragment, String key) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        preference.setText(ConfigurationManagerBase.getDefaultUrl(fragment.getActivity(), key));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The zones of the server list; a change resets the server URLs.
        String[] zones = ServerListHelper.getServerZones(getActivity()).toArray(new String[0]);
        ListPreference zoneList = (ListPreference) findPreference("server_zone");
        zoneList.setEntries(zones);
        zoneList.setEntryValues(zones);
        zoneList.setSummary("%s");
        zoneList.setOnPreferenceChangeListener(new UrlZoneChangeListener(this, ServerListHelper.selectedZone, zoneList));

        List<Camera.Size> sizes = getPictureSizes();
        Collections.sort(sizes, new CameraSizeComparator(this));
        String[] sizeNames = new String[sizes.size()];
        for (int i = 0; i < sizeNames.length; i++) {
            sizeNames[i] = sizes.get(i).width + "x" + sizes.get(i).height;
        }
        ListPreference sizeList = (ListPreference) findPreference("picture_size");
        sizeList.setEntries(sizeNames);
        sizeList.setEntryValues(sizeNames);
        sizeList.setSummary("%s");
    }

    /**
     * The picture sizes of the back camera, or none when it cannot be opened.
     */
    private static List<Camera.Size> getPictureSizes() {
        Camera camera = null;
        try {
            camera = Camera.open();
            return camera == null ? new ArrayList<Camera.Size>()
                    : new ArrayList<Camera.Size>(camera.getParameters().getSupportedPictureSizes());
        } catch (RuntimeException e) {
            return new ArrayList<Camera.Size>();
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
