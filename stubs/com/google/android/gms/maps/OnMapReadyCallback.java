// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

/** Receives the map of a {@link MapView} once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
