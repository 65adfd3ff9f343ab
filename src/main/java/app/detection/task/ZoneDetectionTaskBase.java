package app.detection.task;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.model.Zone;

import java.lang.ref.WeakReference;

/**
 * Base runnable for the detectors that handle one zone. run() calls process(), which writes the
 * zone's result and ends with finish(). The handler is held weakly; bitmap and handler may be null.
 */
public abstract class ZoneDetectionTaskBase implements Runnable {

    public final Zone zone;
    public final Bitmap bitmap;
    public WeakReference<Handler> handler;
    /**
     * Sent as the message object when the zone is done.
     */
    public Boolean enabled = true;

    public ZoneDetectionTaskBase(Zone zone, Bitmap bitmap, Handler handler) {
        this.zone = zone;
        this.bitmap = bitmap;
        this.handler = new WeakReference<>(handler);
    }

    public abstract void process();

    @Override
    public void run() {
        process();
    }

    /**
     * Reports the zone to the handler, with the zone id as "what" and the enabled flag as the object.
     * Nothing is sent once the handler has been collected.
     */
    public void finish() {
        Handler resultHandler = handler.get();
        if (resultHandler != null) {
            Message msg = resultHandler.obtainMessage(zone.zoneId, enabled);
            resultHandler.sendMessage(msg);
        }
    }
}
