// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map's projection at the moment {@link GoogleMap#getProjection} was called: it does not
 * follow later camera moves, so it can be read from any thread.
 */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(final VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
