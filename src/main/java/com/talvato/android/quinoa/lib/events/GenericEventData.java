/*
 * An event whose details are a flat map of string fields. Its capture time and event time are the
 * same Date. The JSON details hold every map entry, plus the correlation and visit ids when visit
 * data is given.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.helpers.gson.GsonHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenericEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer("GenericEventData");

    /**
     * A visit id sentinel that suppresses visit_id. It differs from the -1 that
     * EventVisitDataPart.isInVisit checks.
     */
    public static final long UNDEFINED_VISIT_ID = -100l;

    /**
     * The three-argument constructor keeps the caller's map object, so later changes to it show up
     * in the written details.
     */
    private Map<String, String> values;

    public GenericEventData(Date captureTime, EventTypes eventType) {
        this(captureTime, eventType, new HashMap<String, String>());
    }

    public GenericEventData(Date captureTime, EventTypes eventType, Map<String, String> values) {
        // The one date is used for both capture time and event time.
        super(captureTime, captureTime, eventType);
        this.values = values;
    }

    public GenericEventData(Date captureTime, EventTypes eventType, String key, String value) {
        super(captureTime, captureTime, eventType);
        this.values = new HashMap<>();
        values.put(key, value);
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so an instance of a subclass never equals a
        // GenericEventData.
        if (o == null || GenericEventData.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GenericEventData that = (GenericEventData) o;

        // Null-safe comparison: two null maps are equal, and a null map never equals a non-null
        // one.
        return !(values != null ? !values.equals(that.values) : that.values != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GenericEventData{" +
                "values=" + values +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter) {
        try {
            // Entries are written in the map's iteration order, which a HashMap does not define.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                jsonWriter.name(entry.getKey()).value(entry.getValue());
            }
        } catch (Exception ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter, EventVisitDataPart eventVisitDataPart) {
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                jsonWriter.name(entry.getKey()).value(entry.getValue());
            }
            GsonHelper.writeIfPresent(jsonWriter, "correlation_id", eventVisitDataPart.getCorrelationId());
            GsonHelper.writeIfPresent(jsonWriter, "parent_correlation_id", eventVisitDataPart.getParentCorrelationId());
            // visit_id is left out only when it equals -100. An id of -1 is still written.
            if (eventVisitDataPart.getVisitId() != UNDEFINED_VISIT_ID) {
                GsonHelper.writeIfPresent(jsonWriter, "visit_id", eventVisitDataPart.getVisitId());
            }
        } catch (Exception ex) {
            TRACER.traceError(ex);
        }
    }

}
