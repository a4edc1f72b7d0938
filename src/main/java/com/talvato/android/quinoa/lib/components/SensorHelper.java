package com.talvato.android.quinoa.lib.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.os.Handler;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Finds the device's sensors and registers listeners on them through the SensorManager. A sensor
 * the device lacks comes back as a handle that is not available; listening to it does nothing.
 */
public class SensorHelper {

    private final SensorManager sensorManager;

    public SensorHelper(QuinoaContext quinoaContext) {
        // getSystemService may return null. Every SensorRef is then unavailable, so no call ever
        // reaches the null manager.
        this.sensorManager = (SensorManager) quinoaContext.getSystemService(Context.SENSOR_SERVICE);
    }

    private SensorRef getSensor(int type) {
        return new SensorRef(sensorManager != null ? sensorManager.getDefaultSensor(type) : null);
    }

    public SensorRef getAccelerometer() {
        return getSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public SensorRef getGravity() {
        return getSensor(Sensor.TYPE_GRAVITY);
    }

    public SensorRef getGyroscope() {
        return getSensor(Sensor.TYPE_GYROSCOPE);
    }

    public SensorRef getProximity() {
        return getSensor(Sensor.TYPE_PROXIMITY);
    }

    public SensorRef getRotationVector() {
        return getSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public SensorRef getSignificantMotion() {
        return getSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    public SensorRef getStepCounter() {
        return getSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Events are delivered on the handler's thread, sampled every rateUs microseconds. Returns
     * false when the sensor is not available or the registration failed.
     */
    public boolean registerListener(SensorEventListener listener, SensorRef sensor, int rateUs, Handler handler) {
        // The availability check comes first, so a missing sensor never reaches SensorManager.
        // rateUs is a period, e.g. 20000 for 50 samples a second.
        return sensor.isAvailable() && sensorManager.registerListener(listener, sensor.sensor, rateUs, handler);
    }

    public void unregisterListener(SensorEventListener listener, SensorRef sensor) {
        if (sensor.isAvailable()) {
            // Unregistering from a missing sensor does nothing and raises no error.
            sensorManager.unregisterListener(listener, sensor.sensor);
        }
    }

    /**
     * Arms a one-shot trigger sensor; it cancels itself after it fires.
     */
    public boolean requestTriggerSensor(TriggerEventListener listener, SensorRef sensor) {
        // For one-shot trigger sensors such as significant motion. After it fires, it must be
        // requested again to fire once more.
        return sensor.isAvailable() && sensorManager.requestTriggerSensor(listener, sensor.sensor);
    }

    public boolean cancelTriggerSensor(TriggerEventListener listener, SensorRef sensor) {
        // Returns false both when the sensor is missing and when SensorManager reports failure.
        return sensor.isAvailable() && sensorManager.cancelTriggerSensor(listener, sensor.sensor);
    }

    /**
     * A sensor of the device, or none.
     */
    public static class SensorRef {
        private final Sensor sensor;

        /**
         * Within SensorHelper, refs come only from getDefaultSensor, so null means the device has
         * no such sensor.
         */
        SensorRef(Sensor sensor) {
            this.sensor = sensor;
        }

        public boolean isAvailable() {
            return sensor != null;
        }
    }
}
