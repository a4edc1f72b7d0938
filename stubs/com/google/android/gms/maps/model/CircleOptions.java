// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/** What a new circle looks like; {@link com.google.android.gms.maps.GoogleMap#addCircle} reads it. */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    /**
     * Starts at 0, transparent; a real CircleOptions starts at opaque black.
     */
    private int strokeColor;
    private int fillColor;

    public CircleOptions center(final LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(final double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(final int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(final int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
