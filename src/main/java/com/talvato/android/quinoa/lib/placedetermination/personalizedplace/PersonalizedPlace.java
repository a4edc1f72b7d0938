package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * A place of the user's own, home or work: a centre and the radius its visits lay within.
 */
public class PersonalizedPlace {

    /**
     * Gson maps JSON by these names. Changing one stops earlier JSON from filling the field.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("radius")
    private double radius;

    /**
     * A place with a coordinate of exactly 0 stands for a place not identified yet.
     */
    public PersonalizedPlace(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Null for a place not identified yet, so nothing is ever found near it.
     */
    public Location getLocation() {
        // Either coordinate being 0 is enough: a real place on the equator or the prime meridian
        // also reads as not identified.
        if (latitude == 0 || longitude == 0) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The place's radius is carried as the Location's accuracy.
        location.setAccuracy((float) radius);
        return location;
    }
}
