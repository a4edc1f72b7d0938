/*
 * Holds one accelerometer reading as three axis values taken from a sensor event wrapper, tagged
 * with the accelerometer event type and a detection time kept by the base class. Equality and
 * hashing look at the axes only. writeDetails emits the reading and its correlation ids as CSV
 * fields.
 */
package com.talvato.android.quinoa.lib.components.accelerometer;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

/**
 * The accelerometer event
 */
public class AccelerometerHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    /**
     * Primitive copies of the wrapper's values, taken once at construction.
     */
    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    /**
     * Create a new sensor event
     *
     * @param sensorEventWrapper  the wrapper for the sensor event
     * @param eventDetectionTime the time that this event occurred
     */
    public AccelerometerHighFrequencySensorEventData(SensorEventWrapper sensorEventWrapper, long eventDetectionTime) {
        super(EventTypes.ACCELEROMETER, eventDetectionTime);
        // The array must hold at least three values, read as x, y and z in that order; a shorter
        // array throws ArrayIndexOutOfBoundsException here.
        float[] values = sensorEventWrapper.getValues();
        xAxis = values[0];
        yAxis = values[1];
        zAxis = values[2];
    }

    /**
     * Equals comparing the axis values only
     *
     * @param o the object to compare to
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance is never equal to this one even with the same
        // axes.
        if (o == null || AccelerometerHighFrequencySensorEventData.class != o.getClass()) return false;

        AccelerometerHighFrequencySensorEventData that = (AccelerometerHighFrequencySensorEventData) o;

        if (Float.compare(that.xAxis, xAxis) != 0) return false;
        if (Float.compare(that.yAxis, yAxis) != 0) return false;
        return Float.compare(that.zAxis, zAxis) == 0;

    }

    /**
     * The hashcode of the axis values only
     */
    @Override
    public int hashCode() {
        // Both +0.0f and -0.0f compare equal to +0.0f and hash to 0, while equals still tells them
        // apart through Float.compare; unequal objects sharing a hash is allowed.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    /**
     * The toString including the superclass fields
     */
    @Override
    public String toString() {
        return "AccelerometerEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart eventVisitDataPart) {
        // Field order is x, y, z, event time, correlation id, parent correlation id; reordering
        // these writes shifts every column that follows.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);
        writer.write(getEventTime());
        writer.write(eventVisitDataPart.getCorrelationId());
        writer.write(eventVisitDataPart.getParentCorrelationId());
    }
}
