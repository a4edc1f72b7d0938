/*
 * Stand-in for Google Play services (play-services-location): receives each fix of a request made
 * through LocationServices.FusedLocationApi.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
