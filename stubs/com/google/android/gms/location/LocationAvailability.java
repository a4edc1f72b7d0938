/*
 * Stand-in for Google Play services (play-services-location): whether the fused location provider
 * can deliver fixes now.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean locationAvailable;

    LocationAvailability(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + locationAvailable + "]";
    }
}
