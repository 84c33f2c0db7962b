package com.talnodex.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A shake detector for the accelerometer: a strong shake (over twice gravity), at most one per
 * second, calls onShake while the screen allows it. Screens override the gate (isActive /
 * canShake / isFabShown) and the action (onShake or onFabSwipe).
 */
public class GestureHelper implements SensorEventListener {

    private static final float SHAKE_G_FORCE = 2.0f;
    private static final long MIN_INTERVAL_MS = 1000;

    protected final Context context;
    private long lastShake;

    public GestureHelper(Context context) {
        this.context = context;
    }

    public boolean isActive() {
        return true;
    }

    public boolean canShake() {
        return isActive();
    }

    /** The gate that is checked before reacting to a shake. */
    public boolean isFabShown() {
        return canShake();
    }

    public void onShake() {
        onFabSwipe();
    }

    public void onFabSwipe() {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gx * gx + gy * gy + gz * gz);
        long now = System.currentTimeMillis();
        if (gForce > SHAKE_G_FORCE && now - lastShake > MIN_INTERVAL_MS) {
            lastShake = now;
            if (isFabShown()) {
                onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
