/*
 * Holds the key/value details of one visit-related event as a string map and writes them out as
 * JSON name/value pairs. Every constructor funnels into the main one, which passes one date as
 * both base-class dates, then fills the map: coordinates and accuracy for a location fix, a
 * message and optional stage for diagnostics, or arrival, departure, location, type and detect
 * type for a visit. writeDetails emits the entries into a JSON object the caller has already
 * opened, and equality and hashing extend the base class with the map.
 */
package com.talvato.android.quinoa.lib.visit;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Visit related event data, written as JSON details to log files
 */
public class VisitEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(VisitEventData.class.getSimpleName());

    public static final String ARRIVAL = "arrival";
    public static final String DEPARTURE = "departure";
    public static final String VISIT_ID = "visit_id";
    static final String TYPE = "type";

    /**
     * Formats in GMT with a numeric offset, so every formatted value ends in +0000. The instance
     * is shared and mutable, which is why the visit constructor clones it before formatting.
     */
    public static final SimpleDateFormat VISIT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Written in place of a formatted date when a visit's arrival or departure equals
     * Visit.EMPTY_DATE.
     */
    static final String SERIALIZED_EMPTY_DATE = "0000-12-30 00:00:00 +0000";

    static {
        VISIT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private Map<String, String> values;

    public VisitEventData(Date date, EventTypes eventType, Map<String, String> values) {
        // The given map is stored as is, so later changes made by the caller show up in the
        // written details.
        super(date, date, eventType);
        this.values = values;
    }

    public VisitEventData (LocationWrapper location, boolean isObfuscated) {
        this(new Date(), EventTypes.FUSED_LOCATION, new HashMap<String, String>(8));

        values.put("latitude", Double.toString(location.getLatitude()));
        values.put("longitude", Double.toString(location.getLongitude()));
        values.put("obfuscated", Boolean.toString(isObfuscated));
        values.put("accuracy", Float.toString(location.getAccuracy()));

    }

    public VisitEventData (EventTypes eventType, String message, String stage) {
        this(new Date(), eventType, new HashMap<String, String>(3));

        values.put("msg", message);
        values.put("stage", stage);
    }

    public VisitEventData (EventTypes eventType, String message) {
        this(new Date(), eventType, new HashMap<String, String>(3));

        values.put("msg", message);
    }

    public VisitEventData (EventTypes eventType){
        this(new Date(), eventType, new HashMap<String, String>(0));
    }

    public VisitEventData (Visit visit) {

        this(visit, false);
    }

    public VisitEventData(Visit visit, boolean obfuscated) {
        this(new Date(), EventTypes.VISIT, new HashMap<String, String>(12));
        // A copy, since the shared format is not safe to use from several threads.
        SimpleDateFormat visitDateFormat = (SimpleDateFormat) VISIT_DATE_FORMAT.clone();

        // The placeholder date is compared with equals and replaced by the fixed constant rather
        // than run through the formatter.
        if (visit.getArrivalDate().equals(Visit.EMPTY_DATE)) {
            values.put(ARRIVAL, SERIALIZED_EMPTY_DATE);
        } else {
            values.put(ARRIVAL, visitDateFormat.format(visit.getArrivalDate()));
        }

        if (visit.getDepartureDate().equals(Visit.EMPTY_DATE)) {
            values.put(DEPARTURE, SERIALIZED_EMPTY_DATE);
        } else {
            values.put(DEPARTURE, visitDateFormat.format(visit.getDepartureDate()));
        }

        if (visit.hasLocationData()) {
            values.put("latitude", Double.toString(visit.getLatitude()));
            values.put("longitude", Double.toString(visit.getLongitude()));
            values.put("accuracy", Float.toString(visit.getAccuracy()));
        }

        values.put(TYPE, visit.getVisitType().description);

        values.put("detect_type", visit.getDetectType().description());

        if (visit.hasLocationData()) {
            values.put("obfuscated", Boolean.toString(obfuscated));
        }
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart dataPart) {

        try {
            // The inner writeDetails catches its own exceptions, so the data part is still written
            // after a failure there; a failure in the data part is traced and swallowed here.
            writeDetails(writer);

            dataPart.writeDetails(writer);

        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer) {

        try {

            // HashMap iteration order is unspecified, so key order can differ between events; an
            // exception mid-loop leaves the pairs already written in place.
            for (Map.Entry<String, String> itemEntry : values.entrySet()) {

                writer.name(itemEntry.getKey()).value(itemEntry.getValue());
            }

        } catch (Exception ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof VisitEventData)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        VisitEventData that = (VisitEventData) o;

        // True when both maps are null or both are equal; hashCode uses the same map, keeping the
        // two consistent.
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
        return "VisitEventData{" +
                "values=" + values +
                "} " + super.toString();
    }
}
