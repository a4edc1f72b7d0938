package com.talvato.android.quinoa.lib.components.proximity;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * Holds one proximity reading. Equality covers the base fields plus distance, maximum range,
 * accuracy and sensor time.
 */
public class ProximitySensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(ProximitySensorEventData.class.getSimpleName());

    private final float distance;
    private final float maximumRange;
    private final int accuracy;
    private final long sensorTime;

    /**
     * Instantiates a ProximitySensorEventData from a proximity sensor event
     * and the current date/time
     * @param sensorEventWrapper The sensor event
     * @param currentDate The current date/time
     */
    public ProximitySensorEventData(SensorEventWrapper sensorEventWrapper, Date currentDate, float maximumRange) {

        super(currentDate, currentDate, EventTypes.PROXIMITY);

        // Only the first value is read. An empty values array throws
        // ArrayIndexOutOfBoundsException here.
        distance = sensorEventWrapper.getValues()[0];
        accuracy = sensorEventWrapper.getAccuracy();
        sensorTime = sensorEventWrapper.getSensorTimeInMillis();
        this.maximumRange = maximumRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The class must match exactly, so a subclass instance never equals this one.
        if (o == null || ProximitySensorEventData.class != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        ProximitySensorEventData that = (ProximitySensorEventData) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(that.distance, distance) != 0)
            return false;
        if (Float.compare(that.maximumRange, maximumRange) != 0)
            return false;
        if (accuracy != that.accuracy)
            return false;
        if (sensorTime != that.sensorTime)
            return false;

        return true;
    }

    /**
     * @return the sensor's maximum distance range
     */
    public float getMaximumRange() {
        return maximumRange;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // -0.0f == +0.0f is true, so both zeros hash to 0. Equal objects still always get equal
        // hashes.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (maximumRange != +0.0f ? Float.floatToIntBits(maximumRange) : 0);
        result = 31 * result + accuracy;
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ProximitySensorEventData{" +
                "distance=" + distance +
                ", maximumRange=" + maximumRange +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }

    /**
     * Writes the Json body for this event data
     * @param jsonWriter A json writer
     */
    @Override
    public void writeDetails(JsonWriter jsonWriter) {

        // Errors are traced, not rethrown. A failure partway leaves the earlier fields written and
        // the caller carries on.
        try {
            jsonWriter
                .name("distance").value(distance)
                .name("maximum_range").value(maximumRange)
                .name("accuracy").value(accuracy)
                .name("sensor_time").value(sensorTime);
        }
        catch (Exception e) {
            TRACER.traceError(e);
        }
    }


    /**
     * Method for writing component data
     * @param jsonWriter The json writer for serialising the component data
     * @param eventVisitDataPart The data visitor for the event data part that wraps this component
     */
    @Override
    public void writeDetails(JsonWriter jsonWriter, EventVisitDataPart eventVisitDataPart) {

        // This event's own fields are written first, then the visit part's fields.
        writeDetails(jsonWriter);
        eventVisitDataPart.writeDetails(jsonWriter);
    }

}
