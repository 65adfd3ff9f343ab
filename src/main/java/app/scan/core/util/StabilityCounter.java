package app.scan.core.util;

/**
 * Counts the preview frames with a detection since the scan (re)started, up to a fixed capacity.
 */
public class StabilityCounter {
    public final int capacity;
    public int count;

    public StabilityCounter(int capacity) {
        this.capacity = capacity;
    }
}
