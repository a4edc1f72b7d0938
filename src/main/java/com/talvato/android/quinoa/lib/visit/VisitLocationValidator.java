package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

/**
 * Decides whether the visit detector may use a location.
 */
public interface VisitLocationValidator {

    /**
     * @param location the location that's being validated
     * @param visitDetector the detector asking, for its configuration and state; null when the
     *                      caller is not a detector
     * @return {@link VisitLocationStatus#LOCATION_OK} when the location may be used, otherwise why
     * it is blocked
     */
    VisitLocationStatus validate(Location location, VisitDetector visitDetector);
}
