// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes the camera moves the app uses. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps the target and changes the zoom level. */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(null, zoom, null, 0);
    }

    /** Moves the camera to the given target and zoom level. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map view less
     * padding pixels on each side. Applying it throws IllegalStateException while the map view
     * has no size or the padding leaves no room.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(null, Float.NaN, bounds, padding);
    }
}
