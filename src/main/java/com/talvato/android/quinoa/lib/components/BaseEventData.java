package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.IHaveEventData;

import java.util.Date;

/**
 * A regular (JSON) event: its type, when it happened and when it was captured. Subclasses write
 * their own details.
 */
public abstract class BaseEventData implements IHaveEventData {

    private final Date eventTime;
    private final Date captureTime;
    private final EventTypes eventType;

    public BaseEventData(Date eventTime, Date captureTime, EventTypes eventType) {
        // The Dates are kept as passed, not copied, so a caller changing one changes this event
        // and its hash.
        this.eventTime = eventTime;
        this.captureTime = captureTime;
        this.eventType = eventType;
    }

    @Override
    public Date getCaptureTime() {
        return captureTime;
    }

    @Override
    public Date getEventTime() {
        return eventTime;
    }

    @Override
    public EventTypes getEventType() {
        return eventType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Same class required, so events of different subclasses never match. Fields of subclasses
        // are not compared here.
        if (o == null || getClass() != o.getClass()) return false;

        BaseEventData that = (BaseEventData) o;

        // Null-safe: two null times are equal, and a null and a set time are not.
        if (eventTime != null ? !eventTime.equals(that.eventTime) : that.eventTime != null) return false;
        if (captureTime != null ? !captureTime.equals(that.captureTime) : that.captureTime != null) return false;
        return eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null counting as 0, so equal events hash alike.
        int result = eventTime != null ? eventTime.hashCode() : 0;
        result = 31 * result + (captureTime != null ? captureTime.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BaseEventData{" +
                "eventTime=" + eventTime +
                ", captureTime=" + captureTime +
                ", eventType=" + eventType +
                '}';
    }
}
