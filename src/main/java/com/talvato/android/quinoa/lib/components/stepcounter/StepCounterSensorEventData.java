/*
 * Captures one step-counter reading from a SensorEventWrapper and writes it as JSON fields. The
 * reading is the first sensor value, the accuracy and the sensor time in milliseconds. Equality
 * and hashing cover the base event plus all three fields. The two-argument writeDetails appends
 * the visit data's fields after this record's fields in the same writer.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * A simple object that contains the information relating to a StepCounter sensor change.
 */
public class StepCounterSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(StepCounterSensorEventData.class.getSimpleName());

    private final float steps;
    private final int accuracy;
    private final long sensorTime;

    public StepCounterSensorEventData(SensorEventWrapper sensorEventWrapper, Date createdTime) {
        // The same Date fills both leading base-class arguments, so both times are the creation
        // moment.
        super(createdTime, createdTime, EventTypes.STEP_COUNTER);
        // Only the first value is kept. The wrapper's value array needs at least one element, or
        // this throws ArrayIndexOutOfBoundsException.
        this.steps = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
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

        StepCounterSensorEventData that = (StepCounterSensorEventData) o;

        // Float.compare is used rather than ==, so NaN equals NaN and +0.0 differs from -0.0.
        // Values it calls equal share the same floatToIntBits result, so hashCode stays
        // consistent.
        if (Float.compare(that.steps, steps) != 0) {
            return false;
        }
        if (accuracy != that.accuracy) {
            return false;
        }
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Both zeros hash to 0, because -0.0f != +0.0f is false. Every other value uses its
        // canonical bit pattern.
        result = 31 * result + (steps != +0.0f ? Float.floatToIntBits(steps) : 0);
        result = 31 * result + accuracy;
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventData{" +
                "steps=" + steps +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // On a failure, the error is traced and swallowed. Fields written before the failure stay
        // in the output, and the later ones are missing.
        try {
            writer.name("steps").value(steps)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitData) {
        writeDetails(writer);
        visitData.writeDetails(writer);
    }

}
