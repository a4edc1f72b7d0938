package com.talvato.android.quinoa.lib.region;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The regions where the SDK collects data (BadAreaLocationValidator asks isWithinValidRegion for
 * every fix): the United States' boxes, inclusive bounds, latitude first.
 */
public class RegionCheckerTest {

    private final RegionChecker checker = new RegionChecker();

    @Test
    public void validRegionIsAnyOfTheFiveUnitedStatesBoxes() {
        assertTrue(checker.isWithinValidRegion(34.05, -118.25));   // Los Angeles, US_WEST
        assertTrue(checker.isWithinValidRegion(40.71, -74.01));    // New York, US_NORTHEAST
        assertTrue(checker.isWithinValidRegion(25.76, -80.19));    // Miami, US_SOUTHEAST
        assertTrue(checker.isWithinValidRegion(21.31, -157.86));   // Honolulu, HAWAII
        assertTrue(checker.isWithinValidRegion(61.22, -149.90));   // Anchorage, ALASKA
        // The exact corner of US_WEST counts as inside, so the bounds are inclusive.
        assertTrue(checker.isWithinValidRegion(49.4, -124.85));    // US_WEST's corner, bounds inclusive

        assertFalse(checker.isWithinValidRegion(49.41, -110.0));   // just north of US_WEST
        assertFalse(checker.isWithinValidRegion(19.43, -99.13));   // Mexico City
        assertFalse(checker.isWithinValidRegion(48.85, 2.35));     // Paris
        // The same place with its arguments swapped falls outside: latitude must come first.
        assertFalse(checker.isWithinValidRegion(-118.25, 34.05));  // Los Angeles, longitude first
    }

    @Test
    public void northAmericaAddsHawaiiAndIsTheOnlyRegionToAskFor() {
        assertTrue(checker.isCoordInRegion(53.55, -113.49, RegionLimitations.NORTH_AMERICA));  // Edmonton
        assertTrue(checker.isCoordInRegion(21.31, -157.86, RegionLimitations.NORTH_AMERICA));  // Honolulu
        // Edmonton is in NORTH_AMERICA but outside the United States boxes isWithinValidRegion
        // checks.
        assertFalse(checker.isWithinValidRegion(53.55, -113.49));
        assertFalse(checker.isCoordInRegion(48.85, 2.35, RegionLimitations.NORTH_AMERICA));
        // Asking isCoordInRegion for a single box such as US_WEST throws; only NORTH_AMERICA is
        // accepted.
        try {
            checker.isCoordInRegion(34.05, -118.25, RegionLimitations.US_WEST);
            fail();
        } catch (RuntimeException expected) {
            // "Unknown Region"
        }
    }
}
