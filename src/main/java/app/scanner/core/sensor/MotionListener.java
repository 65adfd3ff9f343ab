package app.scanner.core.sensor;

/**
 * Told when the device is held steady.
 */
public interface MotionListener {
    void triggerCapture();
}
