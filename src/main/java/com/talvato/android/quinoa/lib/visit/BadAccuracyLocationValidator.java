package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

/**
 * Determines whether to block a location based on its accuracy
 */
public class BadAccuracyLocationValidator implements VisitLocationValidator {

    /**
     * Checks if a location should be blocked by comparing its accuracy against a threshold
     *
     * @param lastArrivalLocation where the last arrival was recorded
     * @param newLocation the location that has been returned by a location strategy
     * @param minAccuracyThresholdMeters the maximum accuracy for a location that should be accepted
     * @param minimumDistanceFromLastArrivalLocationForBadAccuracy the minimum departure radius that
     *                                                             we use to compare against badly
     *                                                             accurate locations
     * @return true if the location has bad accuracy and there is no valid last arrival location
     * or it's closer to the last arrival location than the given radius, false otherwise.
     */
    boolean shouldBlockLocation(LocationWrapper lastArrivalLocation,
                                Location newLocation,
                                long minAccuracyThresholdMeters,
                                long minimumDistanceFromLastArrivalLocationForBadAccuracy) {

        // Blocks only when the fix's accuracy is worse than the threshold and the fix is not
        // clearly away from the last arrival. Accuracy is a radius in metres, so a larger value is
        // worse. The null and isValid checks run first, so toLocation never unboxes null fields.
        // Example: with threshold 100 and radius 500, a 300 m-accuracy fix 200 m from the arrival
        // is blocked, but the same fix 800 m away passes.
        return (lastArrivalLocation == null
                || !lastArrivalLocation.isValid()
                || lastArrivalLocation.toLocation()
                .distanceTo(newLocation) < minimumDistanceFromLastArrivalLocationForBadAccuracy)
                && newLocation.getAccuracy() > minAccuracyThresholdMeters;
    }

    /**
     * The implementation of validate based on {@link VisitLocationValidator}
     *
     * @param location the location that's being validated
     * @param visitDetector to be able to access configuration values
     * @return {@link VisitLocationStatus#LOCATION_OK} if the location was accepted,
     * {@link VisitLocationStatus#BAD_ACCURACY} if this filter blocks the location
     * @see {@link #shouldBlockLocation(LocationWrapper, Location, long, long)}
     */
    @Override
    public VisitLocationStatus validate(Location location, VisitDetector visitDetector) {
        // Travelling and stationary states use separate accuracy limits.
        long minAccuracyThresholdM = visitDetector.isTravelling()
                ? visitDetector.getMaxAccuracyTravelM()
                : visitDetector.getMaxAccuracyStationaryM();

        if (shouldBlockLocation(visitDetector.getLastArrivalLocation(),
                location,
                minAccuracyThresholdM,
                visitDetector.getMinDepartureRadiusForBadAccuracyM())) {
            return VisitLocationStatus.BAD_ACCURACY;
        }

        return VisitLocationStatus.LOCATION_OK;
    }
}
