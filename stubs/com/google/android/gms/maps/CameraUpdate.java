// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}. {@link GoogleMap#moveCamera} and
 * {@link GoogleMap#animateCamera} apply it to the map's camera.
 */
public final class CameraUpdate {
    /** New target, or null to keep the current one. */
    final LatLng target;
    /** New zoom, or NaN to keep the current one. */
    final float zoom;
    /** Bounds to fit into the map view, or null. */
    final LatLngBounds bounds;
    /** Padding in pixels around the fitted bounds. */
    final int padding;

    CameraUpdate(final LatLng target, final float zoom, final LatLngBounds bounds, final int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
