package com.talvato.android.quinoa.lib.visitannotator;

import com.google.gson.annotations.SerializedName;

/**
 * Json object which represents event details contained within a log file, mapped by GSON,
 * see {@link EventFromFile}
 */
public class EventDetailsFromFile {

    /**
     * Each annotation binds a field to its JSON key. Gson reads and writes the field itself, so
     * renaming a field keeps the mapping, while changing the string breaks it.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("accuracy")
    private double accuracy;

    @SerializedName("speed")
    private double speed;

    @SerializedName("altitude")
    private double altitude;

    @SerializedName("correlation_id")
    private String correlationId;

    @SerializedName("parent_correlation_id")
    private String parentCorrelationId;

    /**
     * visit_id, correlation_id and parent_correlation_id are what EventFileParser lifts to file
     * level, taken from the last line that has details.
     */
    @SerializedName("visit_id")
    private int visitId;

    @SerializedName("obfuscated")
    private boolean isLocationObfuscated;

    /**
     * accuracy arrives as an int and is widened into the double field, so only whole values can be
     * set this way.
     */
    public EventDetailsFromFile(double latitude,
                                double longitude,
                                int accuracy,
                                double speed,
                                double altitude,
                                String correlationId,
                                String parentCorrelationId,
                                int visitId,
                                boolean isLocationObfuscated) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.altitude = altitude;
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.visitId = visitId;
        this.isLocationObfuscated = isLocationObfuscated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventDetailsFromFile that = (EventDetailsFromFile) o;

        // Double.compare is used instead of == to keep equals consistent with hashCode. Under it
        // NaN equals NaN, while 0.0 and -0.0 differ, just as their doubleToLongBits values do.
        if (Double.compare(that.latitude, latitude) != 0) {
            return false;
        }
        if (Double.compare(that.longitude, longitude) != 0) {
            return false;
        }
        if (Double.compare(that.accuracy, accuracy) != 0) {
            return false;
        }
        if (Double.compare(that.speed, speed) != 0) {
            return false;
        }
        if (Double.compare(that.altitude, altitude) != 0) {
            return false;
        }
        if (visitId != that.visitId) {
            return false;
        }
        if (isLocationObfuscated != that.isLocationObfuscated) {
            return false;
        }
        // Correlation IDs are compared null-safely; two nulls count as equal.
        if (correlationId != null ? !correlationId.equals(that.correlationId) : that.correlationId != null) {
            return false;
        }
        return !(parentCorrelationId != null ? !parentCorrelationId.equals(that.parentCorrelationId) : that.parentCorrelationId != null);
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public double getSpeed() {
        return speed;
    }

    public int getVisitId() {
        return visitId;
    }

    /**
     * All three values must be non-zero. For example, latitude 0 with longitude 12.5 and accuracy
     * 10 reports false.
     */
    public boolean hasLocationData() {
        return latitude != 0 && longitude != 0 && accuracy != 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // The 64 bits of each double are folded to 32 by XORing the high half into the low half,
        // then mixed in with 31.
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(accuracy);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(speed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(altitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (parentCorrelationId != null ? parentCorrelationId.hashCode() : 0);
        result = 31 * result + visitId;
        result = 31 * result + (isLocationObfuscated ? 1 : 0);
        return result;
    }

    public boolean isLocationObfuscated() {
        return isLocationObfuscated;
    }

    @Override
    public String toString() {
        return "EventDetailsFromFile{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", altitude=" + altitude +
                ", correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                ", visitId=" + visitId +
                ", isLocationObfuscated=" + isLocationObfuscated +
                '}';
    }
}
