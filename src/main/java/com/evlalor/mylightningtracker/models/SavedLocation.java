package com.evlalor.mylightningtracker.models;

/**
 * A place chosen in the settings as the location notifications are measured from. The name is
 * the address it was found under and may be null.
 */
public class SavedLocation {
    /**
     * Stored as Gson JSON, whose keys are these field names; renaming a field makes saved
     * locations read back with default values.
     */
    private final double latitude;
    private final double longitude;
    private final String name;

    public SavedLocation(final double latitude, final double longitude, final String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
