/*
 * Stand-in for Google Play services (play-services-location): receives fixes requested from the
 * fused location provider on a Looper.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationAvailability(LocationAvailability availability) {
    }

    public void onLocationResult(LocationResult result) {
    }
}
