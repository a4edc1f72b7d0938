package com.talvato.android.quinoa.lib.visit;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * An arrival at a place or a departure from it. An arrival has no departure time; a departure
 * carries the arrival time of the same place. Arrival and departure of one place share the
 * parent correlation id; each visit has its own correlation id and visit id. Travels between
 * processes as a parcel (VisitIntentMarshaller).
 */
public class Visit implements Parcelable {

    /**
     * The date of a time that is not known, e.g. the departure of an arrival. A time of 0 ms
     * reads back as this date.
     */
    public static final Date EMPTY_DATE = new Date(0L);

    private final long id;
    private final Double latitude;
    private final Double longitude;
    private final Float accuracy;
    private final long arrivalTime;
    private final long departureTime;
    /**
     * The time of the location fix the visit was made from.
     */
    private final long locationTime;
    private final String correlationId;
    private final String parentCorrelationId;
    private final DetectType detectType;
    private VisitType visitType;

    /**
     * The fix time is the departure time, or the arrival time when there is no departure.
     */
    public Visit(long id, double latitude, double longitude, float accuracy, long arrivalTime,
                 long departureTime, String correlationId, String parentCorrelationId,
                 DetectType detectType) {
        this(id, latitude, longitude, accuracy, arrivalTime, departureTime,
                departureTime != 0 ? departureTime : arrivalTime,
                correlationId, parentCorrelationId, detectType);
    }

    /**
     * Without a departure time the visit is an ARRIVAL, otherwise a DEPARTURE; setVisitType
     * changes it. A null latitude or longitude means the visit has no location data.
     */
    public Visit(long id, Double latitude, Double longitude, Float accuracy, long arrivalTime,
                 long departureTime, long locationTime, String correlationId,
                 String parentCorrelationId, DetectType detectType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.arrivalTime = arrivalTime;
        this.departureTime = departureTime;
        this.locationTime = locationTime;
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.detectType = detectType;
        this.visitType = departureTime != 0 ? VisitType.DEPARTURE : VisitType.ARRIVAL;
    }

    /**
     * Reads a visit written by {@link #writeToParcel(Parcel, int)}, field by field in the same
     * order.
     */
    public Visit(Parcel in) {
        this.id = in.readLong();
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.accuracy = (Float) in.readValue(Float.class.getClassLoader());
        this.arrivalTime = in.readLong();
        this.departureTime = in.readLong();
        this.locationTime = in.readLong();
        this.correlationId = in.readString();
        this.parentCorrelationId = in.readString();
        this.detectType = DetectType.fromName(in.readString());
        this.visitType = VisitType.fromName(in.readString());
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(accuracy);
        dest.writeLong(arrivalTime);
        dest.writeLong(departureTime);
        dest.writeLong(locationTime);
        dest.writeString(correlationId);
        dest.writeString(parentCorrelationId);
        dest.writeString(detectType != null ? detectType.name() : null);
        dest.writeString(visitType != null ? visitType.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public boolean hasLocationData() {
        return latitude != null && longitude != null;
    }

    /**
     * The visit's place as a location at the fix time; null without location data.
     */
    public Location getLocation() {
        if (!hasLocationData()) {
            return null;
        }
        Location location = new Location("visit");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        location.setTime(locationTime);
        return location;
    }

    public Date getArrivalDate() {
        return new Date(arrivalTime);
    }

    public Date getDepartureDate() {
        return new Date(departureTime);
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public DetectType getDetectType() {
        return detectType;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    public void setVisitType(VisitType visitType) {
        this.visitType = visitType;
    }

    @Override
    public String toString() {
        return "Visit{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", arrivalTime=" + arrivalTime +
                ", departureTime=" + departureTime +
                ", locationTime=" + locationTime +
                ", correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                ", detectType=" + detectType +
                ", visitType=" + visitType +
                '}';
    }
}
