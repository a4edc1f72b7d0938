/*
 * Stand-in for Google Play services (play-services-location): what a caller asks the fused location
 * provider for: how often, how precise and for how long.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private long expirationTime = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The request ends this long after this call (elapsed-realtime clock).
     */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expirationTime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : Math.max(0, now + millis);
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * A negative interval is kept here. The real class rejects it with IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Any value is kept. The real class rejects an unknown priority with IllegalArgumentException.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * In elapsed-realtime milliseconds; Long.MAX_VALUE when the request does not expire.
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LocationRequest)) return false;
        LocationRequest that = (LocationRequest) other;
        return priority == that.priority && interval == that.interval
                && fastestInterval == that.fastestInterval && expirationTime == that.expirationTime;
    }

    @Override
    public int hashCode() {
        int result = priority;
        result = 31 * result + (int) (interval ^ (interval >>> 32));
        result = 31 * result + (int) (fastestInterval ^ (fastestInterval >>> 32));
        result = 31 * result + (int) (expirationTime ^ (expirationTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval + "ms, fastestInterval="
                + fastestInterval + "ms, expirationTime=" + expirationTime + "}";
    }
}
