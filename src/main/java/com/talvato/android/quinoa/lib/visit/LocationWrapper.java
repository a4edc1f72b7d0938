/*
 * Holds a location's latitude, longitude, timestamp and accuracy as Gson-serialisable fields.
 * Coordinates and accuracy are boxed, so a wrapper built from only a timestamp leaves them null.
 * isValid reports whether all three boxed values are set, and toLocation rebuilds an android
 * Location from them. equals and hashCode compare all four fields, treating two nulls as equal.
 */
package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

class LocationWrapper {

    /**
     * SerializedName fixes the JSON keys, so renaming a field does not change how stored data is
     * read or written.
     */
    @SerializedName("latitude")
    Double latitude;
    @SerializedName("longitude")
    Double longitude;
    @SerializedName("timestamp")
    long timestamp;
    @SerializedName("accuracy")
    Float accuracy;

    /**
     * Leaves latitude, longitude and accuracy null, so isValid returns false for a wrapper built
     * this way.
     */
    LocationWrapper(long timestamp) {
        this.timestamp = timestamp;
    }

    LocationWrapper(Location lastLocation) {
        this.latitude = lastLocation.getLatitude();
        this.longitude = lastLocation.getLongitude();
        this.timestamp = lastLocation.getTime();
        this.accuracy = lastLocation.getAccuracy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationWrapper that = (LocationWrapper) o;

        if (timestamp != that.timestamp) return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null)
            return false;
        return accuracy != null ? accuracy.equals(that.accuracy) : that.accuracy == null;

    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        int result = latitude != null ? latitude.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (accuracy != null ? accuracy.hashCode() : 0);
        return result;
    }

    public boolean isValid() {
        return latitude != null
                && longitude != null
                && accuracy != null;
    }

    /**
     * Call only when isValid is true, because unboxing a null Double or Float into these setters
     * throws NullPointerException. The provider name is a fixed string, not copied from the source
     * location.
     */
    Location toLocation() {
        Location fauxLocation = new Location("Test");
        fauxLocation.setLatitude(getLatitude());
        fauxLocation.setLongitude(getLongitude());
        fauxLocation.setTime(getTimestamp());
        fauxLocation.setAccuracy(getAccuracy());
        return fauxLocation;
    }

    @Override
    public String toString() {
        return "LocationWrapper{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", timestamp=" + timestamp +
                ", accuracy=" + accuracy +
                '}';
    }
}
