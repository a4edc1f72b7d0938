package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.location.Location;

/**
 * Tells whether a location lies near a personalized place.
 */
public class LocationForPersonalizedPlaceChecker {

    /**
     * False for a missing location, a missing place or a place not identified yet.
     */
    public boolean isWithin(Location location, PersonalizedPlace personalizedPlace, long radiusM) {
        if (location == null || personalizedPlace == null) {
            return false;
        }
        Location placeLocation = personalizedPlace.getLocation();
        // Only radiusM is used, not the place's own radius. A distance exactly equal to radiusM
        // counts as within.
        return placeLocation != null && location.distanceTo(placeLocation) <= radiusM;
    }
}
