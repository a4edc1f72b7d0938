/*
 * Turns one activity recognition result into an event. Its details map holds a confidence per
 * supported activity plus the name and confidence of the most probable one. The constructor fills
 * the map through addActivitiesToDetailsMap, which tracks the running maximum in two fields.
 * writeDetails serialises the map as JSON name/value pairs, and the two-argument overload appends
 * the visit data part after them.
 */
package com.talvato.android.quinoa.lib.components.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an activity event
 */
public class ActivityEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(ActivityEventData.class.getSimpleName());

    /**
     * Keys are the eight short activity names with Integer confidences, plus mp_name as a String
     * and mp_confidence as an Integer.
     */
    private final Map<String, Object> details;
    private String mostProbableActivity = "";
    /**
     * Starts at -1, so the first activity checked replaces it whenever its confidence is zero or
     * more.
     */
    private int mostProbableConfidence = -1;


    /**
     * Create a new activity event
     *
     * @param onActivityDetectionTime the last time the callback for the detected activity was called
     * @param activityRecognitionResult the result of the activity recognition
     */
    public ActivityEventData(Date onActivityDetectionTime, ActivityRecognitionResult activityRecognitionResult) {
        // The event time is the result's getTime() value read as epoch milliseconds. The second date is
        // when the callback ran.
        super(new Date(activityRecognitionResult.getTime()), onActivityDetectionTime, EventTypes.ACTIVITY);
        details = new HashMap<>();
        addActivitiesToDetailsMap(activityRecognitionResult);
    }

    /**
     * Adds all supported activities to the details map
     */
    private void addActivitiesToDetailsMap(ActivityRecognitionResult activityRecognitionResult) {
        // Call order matters because ties go to the earlier name: car 10, foot 40, walk 40 gives
        // mp_name foot with mp_confidence 40.
        addActivityToDetailsMap("car", DetectedActivity.IN_VEHICLE, activityRecognitionResult);
        addActivityToDetailsMap("bike", DetectedActivity.ON_BICYCLE, activityRecognitionResult);
        addActivityToDetailsMap("foot", DetectedActivity.ON_FOOT, activityRecognitionResult);
        addActivityToDetailsMap("run", DetectedActivity.RUNNING, activityRecognitionResult);
        addActivityToDetailsMap("still", DetectedActivity.STILL, activityRecognitionResult);
        addActivityToDetailsMap("tilt", DetectedActivity.TILTING, activityRecognitionResult);
        addActivityToDetailsMap("unknown", DetectedActivity.UNKNOWN, activityRecognitionResult);
        addActivityToDetailsMap("walk", DetectedActivity.WALKING, activityRecognitionResult);

        // Written after all eight checks so they hold the final maximum; if no confidence exceeds
        // -1, mp_name stays empty and mp_confidence stays -1.
        details.put("mp_name", mostProbableActivity);
        details.put("mp_confidence", mostProbableConfidence);
    }

    private void addActivityToDetailsMap(String activityName, int activityType, ActivityRecognitionResult activityRecognitionResult) {
        int confidence = activityRecognitionResult.getActivityConfidence(activityType);
        details.put(activityName, confidence);
        // Strictly greater, so an equal later confidence does not replace the current leader.
        if (confidence > mostProbableConfidence) {
            mostProbableConfidence = confidence;
            mostProbableActivity = activityName;
        }
    }

    /**
     * Equals including the superclass fields
     *
     * @param o the object to compare to
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class check, and the superclass fields must match
        // as well.
        if (!(o instanceof ActivityEventData)) return false;
        if (!super.equals(o)) return false;

        ActivityEventData that = (ActivityEventData) o;

        if (mostProbableConfidence != that.mostProbableConfidence) return false;
        if (details != null ? !details.equals(that.details) : that.details != null) return false;
        return !(mostProbableActivity != null ? !mostProbableActivity.equals(that.mostProbableActivity) : that.mostProbableActivity != null);

    }

    /**
     * The hashcode including the superclass fields
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (mostProbableActivity != null ? mostProbableActivity.hashCode() : 0);
        result = 31 * result + mostProbableConfidence;
        return result;
    }

    /**
     * The toString including the superclass fields
     */
    @Override
    public String toString() {
        return "ActivityEventData{" +
                "details=" + details +
                ", mostProbableActivity='" + mostProbableActivity + '\'' +
                ", mostProbableConfidence=" + mostProbableConfidence +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // HashMap iteration order is unspecified, so the order of the JSON names can differ
        // between events; each value is written by its runtime type, and anything neither Long nor
        // Integer is cast to String.
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            try {
                if (entry.getValue() instanceof Long) {
                    writer.name(entry.getKey()).value((Long) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    writer.name(entry.getKey()).value((Integer) entry.getValue());
                } else {
                    writer.name(entry.getKey()).value((String) entry.getValue());
                }
            } catch (IOException e) {
                // A failed write is traced and the loop moves on to the next entry, so the JSON
                // object may lack some names.
                TRACER.traceError(e);
            }
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        // The activity fields come first, followed by the visit data part's own fields in the same
        // writer.
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
