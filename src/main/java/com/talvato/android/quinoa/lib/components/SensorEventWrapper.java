package com.talvato.android.quinoa.lib.components;

import android.hardware.SensorEvent;

/**
 * The readings of one sensor event. The values are copied, because the system reuses the event's
 * array for later events.
 */
public class SensorEventWrapper {

    private final float[] values;
    private final int accuracy;
    private final long sensorTimeInMillis;

    private SensorEventWrapper(float[] values, int accuracy, long sensorTimeInMillis) {
        this.values = values;
        this.accuracy = accuracy;
        this.sensorTimeInMillis = sensorTimeInMillis;
    }

    public static SensorEventWrapper createSensorEventWrapper(SensorEvent event, SensorTimestampConverter timestampConverter) {
        // clone() takes a snapshot of the values, so later events cannot overwrite them. getValues
        // returns the stored array itself, so callers must not modify it.
        return new SensorEventWrapper(event.values.clone(), event.accuracy,
                timestampConverter.convertNanosTimestampToMillis(event.timestamp));
    }

    public float[] getValues() {
        return values;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getSensorTimeInMillis() {
        return sensorTimeInMillis;
    }
}
