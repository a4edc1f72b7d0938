// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/** A polyline on the map; it keeps its visibility and whether it was removed. */
public final class Polyline {
    private boolean visible = true;
    private boolean removed;

    /** Stand-in: made only by {@link com.google.android.gms.maps.GoogleMap#addPolyline}. */
    public Polyline() {
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }
}
