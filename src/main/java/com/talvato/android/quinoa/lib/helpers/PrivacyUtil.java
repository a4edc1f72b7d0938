package com.talvato.android.quinoa.lib.helpers;

import android.location.Location;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.obfuscation.LocationObfuscator;
import com.talvato.android.quinoa.lib.obfuscation.ObfuscatedLocation;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;

import java.util.Calendar;

/**
 * Helper class that contains methods to limit
 * the precision of data that Sense360 may be tracking
 * E.g. rounding the location coordinates before saving
 * to the database
 *
 */
public final class PrivacyUtil {

    private PrivacyUtil() { }

    /**
     * Two decimals keep about 1.1 km of latitude precision; e.g. 37.7749 becomes 37.77.
     */
    private static final double LOCATION_COORD_DECIMALS = 2;
    private static final double LOCATION_COORD_MULTIPLIER = Math.pow(10, LOCATION_COORD_DECIMALS);

    //If it is between 8am and 7pm don't obfucate location
    private static final int LOC_CLEAR_START_HOUR = 8;
    private static final int LOC_CLEAR_END_HOUR = 19;

    /**
     * Only return the exact coordinates for an event between 8am and 7pm
     * Before and after, return the rounded coordinate
     * @param time to check
     * @param coordinate to truncate before or after 8am/7pm
     * @return the unmodiifed coordinate between 8am/7pm and truncated coordinate before or after
     */
    public static double obfuscateCoordinate(Calendar time, double coordinate) {
        // The hour comes from the calendar's own time zone, so the same instant can be exact or
        // rounded depending on the zone the caller set.
        int hour = time.get(Calendar.HOUR_OF_DAY);
        // The start hour is inclusive and the end hour exclusive, so 08:00 through 18:59 keep full
        // precision and 19:00 through 07:59 are rounded.
        if (hour >= LOC_CLEAR_START_HOUR && hour < LOC_CLEAR_END_HOUR) {
            return coordinate;
        } else {
            // E.g. 37.7749 * 100 = 3777.49, Math.round gives 3777, divided back gives 37.77;
            // halves round towards positive infinity.
            return Math.round(coordinate * LOCATION_COORD_MULTIPLIER) / LOCATION_COORD_MULTIPLIER;
        }
    }

    /**
     * Obfuscate the location for an event relative to the home place, using a 333m range
     * @param context context to provide the home place
     * @param location complete location object
     * @return an obfuscated location if it is within 333m of the users home place
     */
    public static ObfuscatedLocation obfuscateLocation(QuinoaContext context, Location location) {
        // The home place is loaded on every call, so each result uses the home place as stored at
        // that moment.
        Location homeLocation = new PersonalizedPlacesManager(context).loadHomePlace().getLocation();
        return new LocationObfuscator(homeLocation, 333).attemptToObfuscate(location);
    }


    /**
     * Wifi SSID cannot be used to directly identify a location
     * Return an Index of the hash which is stable between sessions but not reversible
     * This should facilitate detection of clusters within supplied data (e.g. home networks, offices)
     * while not containing the actual SSID
     *
     * @param ssid SSID to obfuscate before saving
     * @return Hash of the SSID which means nothing, however the cluster of results with the same hash are important
     */
    public static String obfuscateWifiSsid(String ssid) {
        // String.hashCode is fixed by the language, so an SSID maps to the same value across
        // sessions and devices; the value can be negative, distinct SSIDs can share one, and a
        // null SSID throws.
        return Integer.toString(ssid.hashCode());
    }

    /**
     * Convenience method to check location as above
     * @param lat Latitude to check distance to home location
     * @param lon Longitude to check distance to home location
     * @return ObfuscatedLocation
     */
    public static ObfuscatedLocation obfuscateLocation(QuinoaContext context, double lat, double lon) {
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return obfuscateLocation(context, loc);
    }
}
