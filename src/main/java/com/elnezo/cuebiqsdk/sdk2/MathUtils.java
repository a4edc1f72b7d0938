package com.elnezo.cuebiqsdk.sdk2;

public final class MathUtils {
    /**
     * Value in meters.
     */
    public static final int EARTH_RADIUS_IN_METERS = 6378137;
    public static final MathUtils INSTANCE = new MathUtils();

    /**
     Returns null when the calculation fails (e.g. division by zero).
     */
    public final Float calculatePercentage(int part, int whole) {
        try {
            // The share is taken in float, so a part below the whole keeps its fraction. A zero whole is
            // the failure that returns null.
            if (whole == 0) return null;
            return 100.0F * part / whole;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     Return haversin(angle) from angle expressed in radians.

     Haversin(x) = sin^2(x/2) = (1-cos(x))/2.
     */
    public final double hav(double radians) {
        // Result lies in [0, 1]: hav(0) = 0, hav(π) = 1.
        return (1 - cos(radians)) / 2;
    }

    /**
     Trigonometric functions in radians.
     */
    public final double cos(double radians) {
        return Math.cos(radians);
    }

    private MathUtils() {
    }
}
