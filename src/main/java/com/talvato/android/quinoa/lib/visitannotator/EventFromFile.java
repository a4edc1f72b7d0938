/*
 * Holds one logged event as Gson reads it from a line of JSON: an integer type code, a timestamp
 * and an optional nested details block. EventFileParser produces these, and ParsedEventFileData
 * compares lists of them through equals.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import com.google.gson.annotations.SerializedName;

/**
 * Json object which represents an event contained within a log file, mapped by GSON.
 * Details on the event are stored within the {@link EventDetailsFromFile}
 */
public class EventFromFile {

    @SerializedName("event_type")
    private int eventType;

    @SerializedName("event_time")
    private long eventTime;

    /**
     * Null when a line has no "details" object; EventFileParser checks for this before reading
     * IDs.
     */
    @SerializedName("details")
    private EventDetailsFromFile details;

    public EventFromFile(int eventType, long eventTime, EventDetailsFromFile details) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.details = details;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventFromFile that = (EventFromFile) o;

        if (eventType != that.eventType) {
            return false;
        }
        if (eventTime != that.eventTime) {
            return false;
        }
        // Details are compared with EventDetailsFromFile.equals, and two null details count as
        // equal.
        return !(details != null ? !details.equals(that.details) : that.details != null);
    }

    public EventDetailsFromFile getDetails() {
        return details;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public int hashCode() {
        int result = eventType;
        // The long time is folded into an int by XORing its high 32 bits into the low 32 bits.
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EventFromFile{" +
                "eventType=" + eventType +
                ", eventTime=" + eventTime +
                ", details=" + details +
                '}';
    }
}
