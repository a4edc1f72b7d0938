package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.talvato.android.quinoa.lib.region.RegionChecker;

/**
 * Determines whether to block a location based on if it's in our known bounding boxes or not.
 */
public class BadAreaLocationValidator implements VisitLocationValidator {

    private VisitUtils visitUtils;
    private RegionChecker regionChecker;

    /**
     * Both collaborators are used in validate without null checks, so neither may be null.
     */
    public BadAreaLocationValidator(VisitUtils visitUtils,
                                    RegionChecker regionChecker) {
        this.visitUtils = visitUtils;
        this.regionChecker = regionChecker;
    }

    /**
     * Validates a location using our list of known bounding boxes.
     *
     * @param location the location that's being validated
     * @param visitDetector the visit detector requesting the validation
     * @return {@link VisitLocationStatus#LOCATION_OK} if the location was accepted,
     * {@link VisitLocationStatus#BAD_AREA} if this filter blocks the location
     */
    @Override
    public VisitLocationStatus validate(Location location, VisitDetector visitDetector) {
        boolean isLocationValid;

        // When this returns true, every location is accepted and the region checker is never
        // called.
        if (visitUtils.shouldSkipVisitNaCheck()) {
            isLocationValid = true;
        } else {
            isLocationValid = regionChecker.isWithinValidRegion(location.getLatitude(),
                    location.getLongitude());
        }

        if (isLocationValid) {
            return VisitLocationStatus.LOCATION_OK;
        } else {
            return VisitLocationStatus.BAD_AREA;
        }
    }
}
