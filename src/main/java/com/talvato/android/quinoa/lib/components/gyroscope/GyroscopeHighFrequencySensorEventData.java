/*
 * Holds one gyroscope reading, with the first three values of the wrapped sensor event stored as
 * final x, y and z fields. The base class receives EventTypes.GYROSCOPE and the timestamp.
 * Equality and hashing depend only on the axes. writeDetails appends the axes, event time and
 * correlation ids to a CSV row.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class GyroscopeHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {
    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    public GyroscopeHighFrequencySensorEventData(SensorEventWrapper sensorEvent, long timestamp) {
        super(EventTypes.GYROSCOPE, timestamp);

        // At least three values are required; fewer makes the index reads throw
        // ArrayIndexOutOfBoundsException.
        final float[] values = sensorEvent.getValues();
        this.xAxis = values[0];
        this.yAxis = values[1];
        this.zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GyroscopeHighFrequencySensorEventData that = (GyroscopeHighFrequencySensorEventData) o;

        // Float.compare makes NaN equal to itself and separates 0.0f from -0.0f, which plain ==
        // would not.
        if (Float.compare(that.xAxis, xAxis) != 0) return false;
        if (Float.compare(that.yAxis, yAxis) != 0) return false;
        if (Float.compare(that.zAxis, zAxis) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Both 0.0f and -0.0f pass the zero test and contribute 0. That keeps the hash consistent
        // with equals, because equal axes have identical bits. The axes are combined with
        // multiplier 31.
        int result = xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0;
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GyroscopeEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart eventVisitDataPart) {
        // Writes x, y, z, event time, correlation id and parent correlation id in that fixed
        // order; any change moves the CSV columns.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);
        writer.write(getEventTime());
        writer.write(eventVisitDataPart.getCorrelationId());
        writer.write(eventVisitDataPart.getParentCorrelationId());
    }
}
