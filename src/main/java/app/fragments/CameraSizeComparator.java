/*
 * Orders camera sizes by pixel area; for 1920x1080 against 1280x720, -2073600 + 921600 is
 * negative, so the larger size comes first.
 */
package app.fragments;

import android.hardware.Camera;

import java.util.Comparator;

public class CameraSizeComparator implements Comparator<Camera.Size> {

    public CameraSizeComparator(SettingsFragment settingsFragment) {
        super();
    }

    // Sorts sizes by area, largest first.
    @Override
    public int compare(final Camera.Size lhs, final Camera.Size rhs) {
        return -lhs.width * lhs.height + rhs.width * rhs.height;
    }

}
