/*
 * Accelerometer listener that reports a shake when the g-force passes a threshold set by the
 * shake sensitivity (0-100), the same threshold NLService uses: 1 + (100 - sensitivity) / 40.
 * Readings within 500 ms of the last shake belong to it; after 3 s without one the count restarts.
 */
package hu.zenveza.notifications.pro.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake(int count);
    }

    private OnShakeListener listener;
    private final float threshold;
    private long lastShakeTime = 0;
    private int count = 0;

    public ShakeDetector(int sensitivity) {
        threshold = 1.0f + (float) (100 - sensitivity) / (float) 40;
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null)
            return;
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // gForce will be close to 1 when there is no movement.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > threshold) {
            long now = System.currentTimeMillis();
            if (now - lastShakeTime < 500)
                return;
            if (now - lastShakeTime > 3000)
                count = 0;
            lastShakeTime = now;
            count++;
            listener.onShake(count);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
