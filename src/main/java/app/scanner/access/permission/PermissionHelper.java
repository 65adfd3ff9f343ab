package app.scanner.access.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app needs (camera, and location for the results) and keeps the
 * outcome of the last request.
 */
public class PermissionHelper {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /** The state of a request and the permissions it left denied. */
    public static class PermissionStatus {
        public PermissionState state;
        public String[] permissions = new String[0];
    }

    public final Activity activity;
    /** True once a request has been answered. */
    public boolean requested;
    public final PermissionStatus status = new PermissionStatus();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean allGranted() {
        return missing().length == 0;
    }

    /** Asks the system for every permission still missing. */
    public void requestPermissions(int requestCode) {
        activity.requestPermissions(missing(), requestCode);
    }

    /**
     * Records which permissions were denied and whether they can still be asked for.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requested = true;
        List<String> denied = new ArrayList<>();
        boolean canRequest = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                canRequest |= activity.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        status.permissions = denied.toArray(new String[0]);
        if (denied.isEmpty()) {
            status.state = PermissionState.GRANTED;
        } else {
            status.state = canRequest ? PermissionState.DENIED_BUT_CAN_REQUEST : PermissionState.DENIED_BUT_CAN_NOT_REQUEST;
        }
    }

    private String[] missing() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
