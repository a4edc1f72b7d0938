// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/** A circle on the map: centre, radius in metres, colours and visibility. After remove() it is off the map. */
public final class Circle {
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible = true;
    private boolean removed;

    /** Stand-in: made only by {@link com.google.android.gms.maps.GoogleMap#addCircle}. */
    public Circle(final CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(final LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(final double radius) {
        this.radius = radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }

    /** Stand-in hook, not in the real API: whether remove() took the circle off the map. */
    public boolean isRemoved() {
        return removed;
    }
}
