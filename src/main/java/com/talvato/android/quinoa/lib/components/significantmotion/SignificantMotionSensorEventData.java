/*
 * Records one significant-motion trigger as an event that carries the sensor's timestamp, and
 * writes it as JSON. Equality and hashing combine the base event fields with that timestamp. The
 * two-argument writeDetails writes this record's field and then the visit data's fields into the
 * same writer.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * A simple object that contains the information relating to a SignificantMotion sensor change.
 */
public class SignificantMotionSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(SignificantMotionSensorEventData.class.getSimpleName());

    /**
     * The sensor timestamp exactly as the caller passes it. The producer supplies it already
     * converted from the trigger event's nanoseconds to milliseconds.
     */
    private final long sensorTime;

    public SignificantMotionSensorEventData(long sensorTime, Date createdTime) {
        // The same Date is passed as both leading base-class arguments, so both of those times are
        // the moment the record was created.
        super(createdTime, createdTime, EventTypes.SIGNIFICANT_MOTION);
        this.sensorTime = sensorTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SignificantMotionSensorEventData that = (SignificantMotionSensorEventData) o;

        return sensorTime == that.sensorTime;
    }

    long getSensorTime() {
        return sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves, as
        // Long.hashCode does. Equal sensorTime values therefore hash alike, which keeps hashCode
        // consistent with equals.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventData{sensorTime=" + sensorTime +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // A failed write is traced and swallowed, so the caller sees no exception and the JSON may
        // lack the sensor_time field.
        try {
            writer.name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitData) {
        // This event's fields are written before the visit data's, into the same JSON object.
        writeDetails(writer);
        visitData.writeDetails(writer);
    }

}
