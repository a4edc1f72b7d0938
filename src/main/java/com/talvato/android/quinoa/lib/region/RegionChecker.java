/*
 * Tests whether a latitude and longitude fall inside axis-aligned bounding boxes taken from
 * RegionLimitations. isCoordInRegion accepts only NORTH_AMERICA, where a point in the HAWAII box
 * also counts. isWithinValidRegion accepts a point inside any of five US boxes.
 */
package com.talvato.android.quinoa.lib.region;

public class RegionChecker
{
    /**
     * Bounds are inclusive: a point passes only when leftLon <= lon <= rightLon and bottomLat <=
     * lat <= topLat. Example: for a box spanning lon -120..-110 and lat 30..40, the point (34,
     * -118) passes and (34, -121) fails on longitude.
     */
    private boolean validateRegion(double userLatitude, double userLongitude,
            RegionLimitations regionLimitations)
    {
        boolean regionIsValid = true;

        if (userLongitude < regionLimitations.leftLon
                || userLongitude > regionLimitations.rightLon)
        {
            regionIsValid = false;
        }

        if (userLatitude < regionLimitations.bottomLat
                || userLatitude > regionLimitations.topLat)
        {
            regionIsValid = false;
        }
        return regionIsValid;
    }

    public boolean isCoordInRegion(double userLatitude, double userLongitude,
            RegionLimitations regionLimitations)
    {
        // switch on region input
        switch (regionLimitations)
        {
            case NORTH_AMERICA:
            {
                return validateRegion(userLatitude, userLongitude,
                        RegionLimitations.NORTH_AMERICA)
                        || validateRegion(userLatitude, userLongitude,
                        RegionLimitations.HAWAII);
            }
            default:
            {
                // Every region other than NORTH_AMERICA throws.
                throw new RuntimeException("Unknown Region");
            }
        }
    }

    public boolean isWithinValidRegion(double userLatitude, double userLongitude)
    {
        // Short-circuits at the first box that contains the point.
        return validateRegion(userLatitude, userLongitude,
                RegionLimitations.US_WEST)
                || validateRegion(userLatitude, userLongitude,
                RegionLimitations.US_NORTHEAST)
                || validateRegion(userLatitude, userLongitude,
                RegionLimitations.US_SOUTHEAST)
                || validateRegion(userLatitude, userLongitude,
                RegionLimitations.HAWAII)
                || validateRegion(userLatitude, userLongitude,
                RegionLimitations.ALASKA);
    }
}
