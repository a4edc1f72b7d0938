package com.talvato.android.quinoa.lib.obfuscation;

import android.location.Location;

/**
 * Hides where the user is around home: a location within the radius of the home location is
 * moved to the home location itself, so every location near home reads the same.
 */
public class LocationObfuscator {

    private final Location homeLocation;
    private final int radiusMeters;

    /**
     * A null home (no home place known yet) obfuscates nothing.
     */
    public LocationObfuscator(Location homeLocation, int radiusMeters) {
        this.homeLocation = homeLocation;
        this.radiusMeters = radiusMeters;
    }

    /**
     * Returns a copy of the location with home's coordinates when it lies within the radius;
     * otherwise the location itself, not obfuscated.
     */
    public ObfuscatedLocation attemptToObfuscate(Location location) {
        if (homeLocation == null || location == null || location.distanceTo(homeLocation) > radiusMeters) {
            return new ObfuscatedLocation(location, false);
        }
        // The copy leaves the caller's Location unchanged and keeps its time, accuracy and other
        // fields. Only the coordinates are replaced.
        Location obfuscated = new Location(location);
        obfuscated.setLatitude(homeLocation.getLatitude());
        obfuscated.setLongitude(homeLocation.getLongitude());
        return new ObfuscatedLocation(obfuscated, true);
    }
}
