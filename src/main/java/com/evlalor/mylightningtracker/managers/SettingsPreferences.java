package com.evlalor.mylightningtracker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlalor.mylightningtracker.models.SavedLocation;
import com.google.gson.Gson;

/**
 * The user's settings, one key each in the app's default SharedPreferences:
 * "units" ("automatic", "mi" or "km"), "map_style" ("standard", "dark" or "hybrid"),
 * "time_window" (minutes, kept as a string as a list preference stores it), "mode" ("nearby" or
 * "all"), "range_shown" and "auto_zoom" (booleans), "radius" (metres, int) and
 * "fixed_location" (the SavedLocation as JSON; absent means notifications follow the device).
 * The main map and the settings screen read some of them under different names; each pair reads
 * the same key.
 */
public class SettingsPreferences {
    private static final String UNITS = "units";
    private static final String MAP_STYLE = "map_style";
    private static final String TIME_WINDOW = "time_window";
    private static final String MODE = "mode";
    private static final String RANGE_SHOWN = "range_shown";
    private static final String AUTO_ZOOM = "auto_zoom";
    private static final String RADIUS = "radius";
    private static final String FIXED_LOCATION = "fixed_location";

    /**
     * Metres, so 60 km.
     */
    private static final int DEFAULT_RADIUS = 60000;

    private static SharedPreferences prefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUnits(final Context context) {
        return prefs(context).getString(UNITS, "automatic");
    }

    /**
     * Reads the same key as getMapStyle.
     */
    public static String getMapType(final Context context) {
        return prefs(context).getString(MAP_STYLE, "standard");
    }

    public static String getMapStyle(final Context context) {
        return getMapType(context);
    }

    public static int getTimeWindow(final Context context) {
        // Stored as a string; parseInt throws NumberFormatException when the stored value is not a
        // number.
        return Integer.parseInt(prefs(context).getString(TIME_WINDOW, "15"));
    }

    public static String getMode(final Context context) {
        return prefs(context).getString(MODE, "nearby");
    }

    public static boolean isRangeShown(final Context context) {
        return prefs(context).getBoolean(RANGE_SHOWN, true);
    }

    public static boolean isAutoZoomEnabled(final Context context) {
        return prefs(context).getBoolean(AUTO_ZOOM, true);
    }

    // Setters of the settings only MoreSettingsActivity edits.

    public static void setUnits(final Context context, final String units) {
        // apply writes to disk later, but reads in this process see the new value at once.
        prefs(context).edit().putString(UNITS, units).apply();
    }

    public static void setMapStyle(final Context context, final String mapStyle) {
        prefs(context).edit().putString(MAP_STYLE, mapStyle).apply();
    }

    public static void setTimeWindow(final Context context, final int minutes) {
        // Written as a string so the list preference reads it back: 30 becomes "30".
        prefs(context).edit().putString(TIME_WINDOW, String.valueOf(minutes)).apply();
    }

    public static void setMode(final Context context, final String mode) {
        prefs(context).edit().putString(MODE, mode).apply();
    }

    public static void setRangeShown(final Context context, final boolean shown) {
        prefs(context).edit().putBoolean(RANGE_SHOWN, shown).apply();
    }

    public static void setAutoZoomEnabled(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(AUTO_ZOOM, enabled).apply();
    }

    public static int getRadius(final Context context) {
        // Stored as an int; getInt throws ClassCastException if the key holds another type.
        return prefs(context).getInt(RADIUS, DEFAULT_RADIUS);
    }

    public static int getNotificationRadius(final Context context) {
        return getRadius(context);
    }

    /**
     * False until setNotificationRadius is called, even though getRadius already answers 60000.
     */
    public static boolean hasNotificationRadius(final Context context) {
        return prefs(context).contains(RADIUS);
    }

    public static void setNotificationRadius(final Context context, final int radius) {
        prefs(context).edit().putInt(RADIUS, radius).apply();
    }

    public static SavedLocation getFixedLocation(final Context context) {
        final String json = prefs(context).getString(FIXED_LOCATION, null);
        // JSON that does not match SavedLocation throws JsonSyntaxException.
        return json == null ? null : new Gson().fromJson(json, SavedLocation.class);
    }

    public static SavedLocation getCustomLocation(final Context context) {
        return getFixedLocation(context);
    }

    /**
     * Stores the place notifications are measured from; null goes back to the device location.
     */
    public static void setCustomLocation(final Context context, final SavedLocation location) {
        if (location == null) {
            // The key is removed rather than set to null; absence is what getFixedLocation reads
            // as "follow the device".
            prefs(context).edit().remove(FIXED_LOCATION).apply();
        } else {
            prefs(context).edit().putString(FIXED_LOCATION, new Gson().toJson(location)).apply();
        }
    }
}
