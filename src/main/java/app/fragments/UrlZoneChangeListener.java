/*
 * Reacts to a change of the server zone preference. When the new value differs from
 * ServerListHelper.selectedZone, it saves the zone with its display label and resets eight server
 * URL preferences on the owning SettingsFragment.
 */
package app.fragments;

import android.preference.ListPreference;
import android.preference.Preference;

import app.util.ServerListHelper;
import app.util.ServerSettings;

public class UrlZoneChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment owner;
    public final String previousValue;
    public final ListPreference listPreference;

    public UrlZoneChangeListener(SettingsFragment owner, String previousValue, ListPreference listPreference) {
        this.owner = owner;
        this.previousValue = previousValue;
        this.listPreference = listPreference;

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String newZoneString = (String) newValue;
        if(!ServerListHelper.selectedZone.equals(newZoneString)) {
            // findIndexOfValue gives -1 for a value not in the list, so newValue must be one of
            // listPreference's values before its entry label is read.
            int idx = listPreference.findIndexOfValue(newZoneString);
            ServerSettings.saveServerZone(newZoneString, listPreference.getEntries()[idx].toString(), owner.getActivity());

            SettingsFragment.resetUrlPreference(owner, "config_url");
            SettingsFragment.resetUrlPreference(owner, "upload_url");
            SettingsFragment.resetUrlPreference(owner, "status_url");
            SettingsFragment.resetUrlPreference(owner, "profile_url");
            SettingsFragment.resetUrlPreference(owner, "registration_url");
            SettingsFragment.resetUrlPreference(owner, "request_url");
            SettingsFragment.resetUrlPreference(owner, "ack_url");
            SettingsFragment.resetUrlPreference(owner, "authentication_url");
        }
        // Returning true lets the preference store the new value, even when it matches the current
        // zone.
        return true;
    }
}
