/*
 * Holds the shared state for camera scanning: a frame queue filled elsewhere and drained by a
 * DetectionThread. Each resume sets running and starts a new detection thread; each pause clears
 * running, which ends that thread's loop, and empties the queue.
 */
package app.scan.detect;

import app.zone.result.FrameData;

import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraScanActivity extends ScanActivityBase {

    public static final String TAG = CameraScanActivity.class.getSimpleName();

    public AtomicBoolean running = new AtomicBoolean(false);
    /**
     * DetectionThread sets this back to false after each frame it handles.
     */
    public AtomicBoolean processing = new AtomicBoolean(false);

    public Map<Integer, Integer> resultCounts;
    public boolean skipDecoding = false;
    public boolean autoCapture = false;
    /**
     * Unbounded queue; frames left when paused are dropped by clear() in onPause.
     */
    public final BlockingDeque<FrameData> frameQueue = new LinkedBlockingDeque<>();

    @Override
    public void onPause() {
        super.onPause();

        this.running.set(false);
        this.frameQueue.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.running.set(true);
        // Auto capture depends on the capture setting named auto for the current scan target.
        this.autoCapture = hasCaptureSetting(scanTarget, "auto");
        new DetectionThread(this).start();
    }

}
