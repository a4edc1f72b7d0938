package com.talvato.android.quinoa.lib.visit;

/**
 * The verdict of a {@link VisitLocationValidator} on one location.
 */
public enum VisitLocationStatus {
    /**
     * Any value other than LOCATION_OK means the detector may not use the location.
     */
    LOCATION_OK,
    BAD_ACCURACY,
    BAD_AREA
}
