/*
 * Callback that SyncAckTask invokes after its acknowledgement request ends, whether or not it
 * succeeded.
 */
package app.net.task;

public interface AckListener {
    void onAckSent();
}
