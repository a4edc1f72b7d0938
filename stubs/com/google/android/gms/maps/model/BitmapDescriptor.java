// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker, made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
