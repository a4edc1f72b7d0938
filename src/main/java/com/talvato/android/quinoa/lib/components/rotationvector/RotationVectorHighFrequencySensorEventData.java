/*
 * Holds the first three values of one rotation vector sensor reading, plus a time, and writes them
 * as one CSV row. The constructor takes the axis values from the wrapped event. The base class
 * keeps the event type and time. writeDetails adds correlation ids from the visit part after the
 * axes and time.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class RotationVectorHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    /**
     * Instantiates a RotationVectorHighFrequencySensorEventData from a rotation vector sensor event
     * and the current date/time
     * @param sensorEventWrapper The sensor event
     * @param currentTime The time of the update
     */
    public RotationVectorHighFrequencySensorEventData(final SensorEventWrapper sensorEventWrapper,
                                                      final long currentTime) {

        super(EventTypes.ROTATION_VECTOR,
                currentTime);

        // The array must have at least three entries, or indexing throws
        // ArrayIndexOutOfBoundsException.
        float[] values = sensorEventWrapper.getValues();

        xAxis = values[0];
        yAxis = values[1];
        zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // An exact class match is needed, so a subclass instance is never equal to this one.
        if (o == null || RotationVectorHighFrequencySensorEventData.class != o.getClass())
            return false;

        RotationVectorHighFrequencySensorEventData rotationVectorHighFrequencySensorEventData = (RotationVectorHighFrequencySensorEventData) o;
        // Only the three axes are compared, not the event time, which keeps equals in step with
        // hashCode. Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f.
        if (Float.compare(rotationVectorHighFrequencySensorEventData.xAxis, xAxis) != 0)
            return false;
        if (Float.compare(rotationVectorHighFrequencySensorEventData.yAxis, yAxis) != 0)
            return false;
        if (Float.compare(rotationVectorHighFrequencySensorEventData.zAxis, zAxis) != 0)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // -0.0f != +0.0f is false, so both zeros add 0 here; that is allowed, because equal
        // objects still share a hash.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RotationVectorEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    /**
     * Writes the CSV row for this event data
     * @param csvWriter A csv writer
     */
    @Override
    public void writeDetails(CsvWriter csvWriter, EventVisitDataPart eventVisitDataPart) {
        // Columns are written in this order: x, y, z, event time, correlation id, parent
        // correlation id.
        csvWriter.write(xAxis);
        csvWriter.write(yAxis);
        csvWriter.write(zAxis);
        csvWriter.write(getEventTime());
        csvWriter.write(eventVisitDataPart.getCorrelationId());
        csvWriter.write(eventVisitDataPart.getParentCorrelationId());
    }
}
