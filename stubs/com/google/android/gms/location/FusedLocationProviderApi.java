/*
 * Stand-in for Google Play services (play-services-location): the legacy fused location calls made
 * through a connected GoogleApiClient (LocationServices.FusedLocationApi). They do what the
 * FusedLocationProviderClient of the client's context does.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * This stub does not check that the client is connected and returns no PendingResult, unlike
     * Play services.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationServices.getFusedLocationProviderClient(client.getContext()).requestLocationUpdates(request, callbackIntent);
    }

    /**
     * The listener is called on the calling thread's looper.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationServices.getFusedLocationProviderClient(client.getContext()).requestLocationUpdates(request, listener, (Looper) null);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        LocationServices.getFusedLocationProviderClient(client.getContext()).removeLocationUpdates(callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationServices.getFusedLocationProviderClient(client.getContext()).removeLocationUpdates(listener);
    }
}
