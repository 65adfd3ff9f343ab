/*
 * Receives the code from 1 to 8 that SyncCheckTask computes for its check.
 */
package app.net.task;

public interface ResultListener {
    void onSyncCheckResult(int result);

}
