package app.scanner.access.permission;

/**
 * The outcome of a permission request.
 */
public enum PermissionState {
    GRANTED,
    /** Denied, and the system still shows the request again. */
    DENIED_BUT_CAN_REQUEST,
    /** Denied for good ("don't ask again"): only the app settings can grant it. */
    DENIED_BUT_CAN_NOT_REQUEST
}
