package app.scanner.core.sensor.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.scanner.core.sensor.MotionListener;

/**
 * Watches the accelerometer and tells its listener when the device is held steady: when no axis
 * changed by more than the threshold (m/s²) since the previous reading.
 */
public class MotionSensorListener implements SensorEventListener {
    public final MotionListener listener;
    public final float threshold;
    public float[] last;

    public MotionSensorListener(MotionListener listener, float threshold) {
        this.listener = listener;
        this.threshold = threshold;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (last != null && values.length >= 3) {
            boolean steady = Math.abs(values[0] - last[0]) < threshold
                    && Math.abs(values[1] - last[1]) < threshold
                    && Math.abs(values[2] - last[2]) < threshold;
            if (steady) {
                listener.triggerCapture();
            }
        }
        last = values.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
