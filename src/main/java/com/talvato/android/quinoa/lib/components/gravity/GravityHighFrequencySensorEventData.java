/*
 * Holds one gravity reading: the first three values of a wrapped sensor event are copied into
 * final x, y and z fields, and the event type and timestamp go to the base class. Equality and
 * hashing look only at the three axes, not the timestamp. writeDetails appends the axes, event
 * time and correlation ids to a CSV writer.
 */
package com.talvato.android.quinoa.lib.components.gravity;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class GravityHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {
    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    public GravityHighFrequencySensorEventData(SensorEventWrapper sensorEvent, long timestamp) {
        super(EventTypes.GRAVITY, timestamp);

        // The values array must have at least three entries; a shorter one throws
        // ArrayIndexOutOfBoundsException here.
        final float[] values = sensorEvent.getValues();
        this.xAxis = values[0];
        this.yAxis = values[1];
        this.zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GravityHighFrequencySensorEventData that = (GravityHighFrequencySensorEventData) o;

        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f.
        if (Float.compare(that.xAxis, xAxis) != 0) return false;
        if (Float.compare(that.yAxis, yAxis) != 0) return false;
        if (Float.compare(that.zAxis, zAxis) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Since -0.0f != +0.0f is false, both zeros hash to 0 even though equals tells them apart;
        // objects that are equal still share bits and therefore hash. Each axis is folded in with
        // the usual 31 multiplier.
        int result = xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0;
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GravityEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart eventVisitDataPart) {
        // Column order is x, y, z, event time, correlation id, then parent correlation id;
        // reordering these lines shifts every column of the output.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);
        writer.write(getEventTime());
        writer.write(eventVisitDataPart.getCorrelationId());
        writer.write(eventVisitDataPart.getParentCorrelationId());
    }
}
