package com.evlalor.mylightningtracker.models;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * One lightning strike as the server reports it: where and when. It travels in a Bundle to the
 * strike details, so it keeps plain values and builds the Location when asked for it.
 */
public class LightningStrike implements Serializable {
    /**
     * Kept fixed so a strike serialized into a Bundle reads back as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    /**
     * Time of the strike in epoch milliseconds.
     */
    private final long time;

    public LightningStrike(final double latitude, final double longitude, final long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public Location getLocation() {
        // Location needs a provider name; the strike has none, so it is empty.
        final Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The strike time goes into the Location too, so getTime on it matches getDate.
        location.setTime(time);
        return location;
    }

    public Date getDate() {
        return new Date(time);
    }

    /**
     * Two reports of the same strike are equal, so a batch can be compared with the strikes
     * already on the map.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LightningStrike)) {
            return false;
        }
        final LightningStrike strike = (LightningStrike) other;
        // Double.compare, not ==, so NaN equals NaN and 0.0 differs from -0.0, as Double.hashCode
        // does.
        return Double.compare(latitude, strike.latitude) == 0 && Double.compare(longitude, strike.longitude) == 0 && time == strike.time;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal strikes hash alike.
        int result = Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Long.hashCode(time);
        return result;
    }
}
