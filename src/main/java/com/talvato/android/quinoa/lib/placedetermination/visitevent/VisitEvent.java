/*
 * Wraps one visit record: an event id, an integer type, an event time, an offset from GMT and a
 * VisitDetails, plus appId and userId, which only their setters fill. equals and hashCode include
 * the nested details and both setter-only ids. An event read back by VisitEventsManager never gets
 * appId or userId restored, so it matches the original only if those were left null.
 */
package com.talvato.android.quinoa.lib.placedetermination.visitevent;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Every visit event determined by the Sense360 Library on device.
 *
 */
public class VisitEvent implements Serializable
{
    /**
     * appId and userId are not set by the constructor and stay null until their setters are
     * called.
     */
    @SerializedName("app_id")
    private String appId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("event_id")
    private String eventId;

    @SerializedName("event_type")
    private int eventType;

    /**
     * VisitEventsManager's time-window queries compare this against System.currentTimeMillis(), so
     * those queries treat it as milliseconds.
     */
    @SerializedName("event_time")
    private long eventTime;

    @SerializedName("seconds_from_gmt")
    private long secondsFromGmt;

    @SerializedName("details")
    private VisitDetails details;

    /**
     * details may be null here, but VisitEventsManager.toContentValues dereferences it, so an
     * event meant for storage needs non-null details.
     */
    public VisitEvent(String eventId, int eventType, long eventTime, long secondsFromGmt, VisitDetails details)
    {
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.secondsFromGmt = secondsFromGmt;
        this.details = details;
    }

    public String getAppId()
    {
        return appId;
    }

    public VisitDetails getDetails()
    {
        return details;
    }

    public String getEventId()
    {
        return eventId;
    }

    public long getEventTime()
    {
        return eventTime;
    }

    public int getEventType()
    {
        return eventType;
    }

    public long getSecondsFromGmt()
    {
        return secondsFromGmt;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || VisitEvent.class != o.getClass())
        {
            return false;
        }

        VisitEvent that = (VisitEvent) o;

        // Primitive fields are checked first, then the references, each null-safely.
        if (eventType != that.eventType)
        {
            return false;
        }
        if (eventTime != that.eventTime)
        {
            return false;
        }
        if (secondsFromGmt != that.secondsFromGmt)
        {
            return false;
        }
        if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null)
        {
            return false;
        }
        if (details != null ? !details.equals(that.details) : that.details != null)
        {
            return false;
        }
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
        {
            return false;
        }
        return appId != null ? appId.equals(that.appId) : that.appId == null;

    }

    @Override
    public int hashCode()
    {
        int result = eventId != null ? eventId.hashCode() : 0;
        result = 31 * result + eventType;
        // Folds the 64-bit time into 32 bits as Long.hashCode does: for eventTime 4294967297 (2^32
        // + 1), 4294967297 ^ 1 = 4294967296, whose low 32 bits are 0.
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + (int) (secondsFromGmt ^ (secondsFromGmt >>> 32));
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "VisitEvent{" +
                "eventId='" + eventId + '\'' +
                ", eventType=" + eventType +
                ", eventTime=" + eventTime +
                ", secondsFromGmt=" + secondsFromGmt +
                ", details=" + details +
                ", userId='" + userId + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
