/*
 * Holds one visit's coordinates, accuracy, type, and arrival and departure strings, plus four
 * locally kept fields: correlation id, detect type, label and user note. The first six fields
 * carry Gson SerializedName keys, while the last four carry the Exclude marker instead. Every
 * value is set by the constructor, and only correlationId, label and userNote can change
 * afterwards. equals and hashCode cover all ten fields, so changing one of those three on an
 * object held in a hash-based set or map changes its hash.
 */
package com.talvato.android.quinoa.lib.placedetermination.visitevent;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.helpers.gson.Exclude;

import java.io.Serializable;

/**
 * Represents details of the Sense360 Visit event as determined by the Sense360 Library.
 *
 */
public class VisitDetails implements Serializable
{
    /**
     * Boxed Double so a missing coordinate can be null; VisitEventsManager.addToList turns a
     * coordinate read as 0 into null.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("accuracy")
    private String accuracy;

    @SerializedName("type")
    private String type;

    @SerializedName("arrival")
    private String arrivalTime;

    @SerializedName("departure")
    private String departureTime;

    /**
     * This field and the next three have no SerializedName key, yet VisitEventsManager stores each
     * in its own column, and updateVisitEvent finds rows by correlationId.
     */
    @Exclude
    private String correlationId;

    @Exclude
    private String detectType;

    @Exclude
    private String label;

    @Exclude
    private String userNote;

    /**
     * Argument order matters because VisitEventsManager.addToList passes cursor columns 5 to 14 in
     * exactly this order, so adding or moving a parameter means changing that call too.
     */
    public VisitDetails(Double latitude, Double longitude, String accuracy, String type, String arrivalTime, String departureTime,
                        String correlationId, String detectType, String label, String userNote)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.type = type;
        this.arrivalTime = arrivalTime;
        this.departureTime = departureTime;
        this.correlationId = correlationId;
        this.detectType = detectType;
        this.label = label;
        this.userNote = userNote;
    }

    public String getAccuracy()
    {
        return accuracy;
    }

    public String getArrivalTime()
    {
        return arrivalTime;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public String getDepartureTime()
    {
        return departureTime;
    }

    public String getDetectType()
    {
        return detectType;
    }

    public String getLabel()
    {
        return label;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public String getType()
    {
        return type;
    }

    public String getUserNote()
    {
        return userNote;
    }

    /**
     * Only correlationId, label and userNote have setters; the other seven fields stay as
     * constructed.
     */
    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setUserNote(String userNote)
    {
        this.userNote = userNote;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison, so an instance of a subclass is never equal to a VisitDetails.
        if (o == null || VisitDetails.class != o.getClass())
        {
            return false;
        }

        VisitDetails that = (VisitDetails) o;

        // Each field is compared null-safely: two nulls match, and null against non-null does not;
        // Double.equals also treats two NaN values as equal.
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
        {
            return false;
        }
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null)
        {
            return false;
        }
        if (accuracy != null ? !accuracy.equals(that.accuracy) : that.accuracy != null)
        {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null)
        {
            return false;
        }
        if (arrivalTime != null ? !arrivalTime.equals(that.arrivalTime) : that.arrivalTime != null)
        {
            return false;
        }
        if (departureTime != null ? !departureTime.equals(that.departureTime) : that.departureTime != null)
        {
            return false;
        }
        if (correlationId != null ? !correlationId.equals(that.correlationId) : that.correlationId != null)
        {
            return false;
        }
        if (detectType != null ? !detectType.equals(that.detectType) : that.detectType != null)
        {
            return false;
        }
        if (label != null ? !label.equals(that.label) : that.label != null)
        {
            return false;
        }
        return userNote != null ? userNote.equals(that.userNote) : that.userNote == null;

    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier fold over the same ten fields that equals compares, with a null
        // field counting as 0, so an object whose fields are all null hashes to 0.
        int result = latitude != null ? latitude.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (accuracy != null ? accuracy.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (arrivalTime != null ? arrivalTime.hashCode() : 0);
        result = 31 * result + (departureTime != null ? departureTime.hashCode() : 0);
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (detectType != null ? detectType.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (userNote != null ? userNote.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Text fields are wrapped in single quotes, so a null field prints as 'null', which looks
        // the same as the four-letter string.
        return "VisitDetails{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy='" + accuracy + '\'' +
                ", type='" + type + '\'' +
                ", arrivalTime='" + arrivalTime + '\'' +
                ", departureTime='" + departureTime + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", detectType='" + detectType + '\'' +
                ", label='" + label + '\'' +
                ", userNote='" + userNote + '\'' +
                '}';
    }
}
