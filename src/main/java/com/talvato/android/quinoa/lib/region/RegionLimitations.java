package com.talvato.android.quinoa.lib.region;

/**
 * Bounding boxes, in degrees, of the regions RegionChecker tests. The three US_ boxes together
 * cover the contiguous United States: the western states up to Colorado's eastern border, and
 * east of that the part north and the part south of 37°N. NORTH_AMERICA spans Alaska, Canada and
 * the United States down to the Florida Keys, without Hawaii, which RegionChecker adds.
 */
public enum RegionLimitations
{
    /**
     * The US boxes overlap: US_WEST ends at -102.0, but the other two start at -104.1 and -106.7.
     * Both eastern boxes meet at 37.0.
     */
    US_WEST(-124.85, -102.0, 31.3, 49.4),
    US_NORTHEAST(-104.1, -66.9, 37.0, 49.4),
    US_SOUTHEAST(-106.7, -75.0, 24.4, 37.0),
    HAWAII(-160.3, -154.7, 18.9, 22.3),
    ALASKA(-179.2, -129.9, 51.2, 71.5),
    NORTH_AMERICA(-168.2, -52.6, 24.4, 83.2);

    /**
     * In every box leftLon is less than rightLon, and none crosses the 180th meridian.
     */
    final double leftLon;
    final double rightLon;
    final double bottomLat;
    final double topLat;

    RegionLimitations(double leftLon, double rightLon, double bottomLat, double topLat)
    {
        this.leftLon = leftLon;
        this.rightLon = rightLon;
        this.bottomLat = bottomLat;
        this.topLat = topLat;
    }
}
