package app.icon;

/**
 * Told when every queued icon has been handled.
 */
public interface IconCallback {
    void onSyncComplete();
}
