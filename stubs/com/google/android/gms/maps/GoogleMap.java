// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}. It keeps what is put on it (markers, circles, tile overlays; a
 * removed one leaves the map's lists), the camera, the zoom cap, the map type and style, the
 * my-location state and the listeners. The camera works in Web Mercator with 256 dp world tiles: the projection and newLatLngBounds use the
 * view's size. A camera move ends at once (there is no animation) and then the camera-idle
 * listener is called on the main thread.
 */
public final class GoogleMap {
    /**
     * Only these two map types are defined here. The real class also has MAP_TYPE_NONE,
     * MAP_TYPE_SATELLITE and MAP_TYPE_TERRAIN.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The zoom levels this map offers. */
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final double TILE_DP = 256;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoomPreference = MAX_ZOOM;
    private boolean idlePending;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;

    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationClickListener onMyLocationClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    /**
     * From here down, the listeners and the adapter are only stored and nothing here calls them.
     * The real map calls them on user taps, long presses and drags.
     */
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCircleClickListener onCircleClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when it consumed the click, false to let the map centre the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    /** @deprecated as in the real API; still served. */
    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    GoogleMap(final MapView view) {
        this.view = view;
    }

    // ---- shapes and overlays

    public Marker addMarker(final MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        final Marker marker = new Marker(options);
        markers.removeIf(Marker::isRemoved);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(final CircleOptions options) {
        final Circle circle = new Circle(options);
        circles.removeIf(Circle::isRemoved);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(final TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options);
        tileOverlays.removeIf(TileOverlay::isRemoved);
        tileOverlays.add(overlay);
        return overlay;
    }

    /**
     * The options are ignored and the polygon is not kept on the map, unlike the real map, which
     * draws it.
     */
    public Polygon addPolygon(final PolygonOptions options) {
        return new Polygon();
    }

    /**
     * Likewise, the polyline's options are ignored and the polyline is not kept.
     */
    public Polyline addPolyline(final PolylineOptions options) {
        return new Polyline();
    }

    /**
     * Likewise, the ground overlay's options are ignored and the overlay is not kept.
     */
    public GroundOverlay addGroundOverlay(final GroundOverlayOptions options) {
        return new GroundOverlay();
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(final CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            setCamera(update.target != null ? update.target : camera.target,
                    Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        }
    }

    /** The move ends at once, as moveCamera does. */
    public void animateCamera(final CameraUpdate update) {
        moveCamera(update);
    }

    /** Caps the zoom; a camera above the cap moves down to it. */
    public void setMaxZoomPreference(final float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (camera.zoom > this.maxZoomPreference) {
            setCamera(camera.target, this.maxZoomPreference);
        }
    }

    public Projection getProjection() {
        final double density = view.getResources().getDisplayMetrics().density;
        final double world = TILE_DP * Math.pow(2, camera.zoom);
        final double halfWidth = view.getWidth() / density / world / 2;
        final double halfHeight = view.getHeight() / density / world / 2;
        final double x = mercatorX(camera.target.longitude);
        final double y = mercatorY(camera.target.latitude);
        final double top = Math.max(0, y - halfHeight);
        final double bottom = Math.min(1, y + halfHeight);
        double left = x - halfWidth;
        double right = x + halfWidth;
        if (halfWidth >= 0.5) {
            left = 0;
            right = 1;
        }
        final LatLng nearLeft = new LatLng(latitude(bottom), longitude(left));
        final LatLng nearRight = new LatLng(latitude(bottom), longitude(right));
        final LatLng farLeft = new LatLng(latitude(top), longitude(left));
        final LatLng farRight = new LatLng(latitude(top), longitude(right));
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)));
    }

    private void fitBounds(final LatLngBounds bounds, final int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("newLatLngBounds(LatLngBounds, int): the map view has no size yet (not laid out)");
        }
        final double density = view.getResources().getDisplayMetrics().density;
        final double width = (view.getWidth() - 2.0 * padding) / density;
        final double height = (view.getHeight() - 2.0 * padding) / density;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("newLatLngBounds(LatLngBounds, int): the padding leaves no room in the map view");
        }
        final double west = mercatorX(bounds.southwest.longitude);
        double spanX = mercatorX(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1;
        }
        final double north = mercatorY(bounds.northeast.latitude);
        final double south = mercatorY(bounds.southwest.latitude);
        final double scale = Math.min(width / (TILE_DP * spanX), height / (TILE_DP * (south - north)));
        final double zoom = Math.log(scale) / Math.log(2);
        setCamera(new LatLng(latitude((north + south) / 2), longitude(west + spanX / 2)), (float) Math.min(zoom, MAX_ZOOM));
    }

    private void setCamera(final LatLng target, final float zoom) {
        camera = CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(maxZoomPreference, zoom)));
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    idlePending = false;
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    Bundle saveCamera() {
        final Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        return state;
    }

    void restoreCamera(final Bundle state) {
        setCamera(new LatLng(state.getDouble("latitude"), state.getDouble("longitude")), state.getFloat("zoom"));
    }

    /** Web Mercator x in [0, 1) of the world, west to east. */
    private static double mercatorX(final double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y in [0, 1] of the world, north to south. */
    private static double mercatorY(final double latitude) {
        final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(final double x) {
        return x * 360 - 180;
    }

    private static double latitude(final double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }

    // ---- map type, style, my location

    public void setMapType(final int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    /** Takes a style whose JSON is an array of style rules, or null for the default look; returns false and keeps the old style otherwise. */
    public boolean setMapStyle(final MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (final JSONException ex) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    /** Needs a location permission, as the real map does. */
    public void setMyLocationEnabled(final boolean enabled) {
        if (enabled && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---- listeners

    public void setOnCameraIdleListener(final OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationClickListener(final OnMyLocationClickListener listener) {
        onMyLocationClickListener = listener;
    }

    @Deprecated
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(final OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setOnMarkerDragListener(final OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnCircleClickListener(final OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnPolygonClickListener(final OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(final OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(final OnGroundOverlayClickListener listener) {
        onGroundOverlayClickListener = listener;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- stand-in hooks, not in the real API: a run or a test reads the map back and fires the
    // events a user or the device would cause

    /** Stand-in hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        markers.removeIf(Marker::isRemoved);
        return new ArrayList<>(markers);
    }

    /** Stand-in hook: the circles on the map. */
    public List<Circle> getCircles() {
        circles.removeIf(Circle::isRemoved);
        return new ArrayList<>(circles);
    }

    /** Stand-in hook: the tile overlays on the map. */
    public List<TileOverlay> getTileOverlays() {
        tileOverlays.removeIf(TileOverlay::isRemoved);
        return new ArrayList<>(tileOverlays);
    }

    /** Stand-in hook: the style last set (null for the default look). */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /**
     * Stand-in hook: a tap on a marker of this map. The marker-click listener gets it; unless it
     * returns true, the camera centres the marker and its info window opens. Returns the
     * listener's answer (false for a marker not on the map).
     */
    public boolean performMarkerClick(final Marker marker) {
        if (!markers.contains(marker) || marker.isRemoved()) {
            return false;
        }
        final boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            setCamera(marker.getPosition(), camera.zoom);
        }
        return consumed;
    }

    /** Stand-in hook: a tap on the my-location dot, which is there only while my location is enabled. */
    public void performMyLocationClick(final Location location) {
        if (myLocationEnabled && onMyLocationClickListener != null) {
            onMyLocationClickListener.onMyLocationClick(location);
        }
    }

    /** Stand-in hook: the device's location as the enabled my-location layer reports it. */
    public void performMyLocationChange(final Location location) {
        if (myLocationEnabled && onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }
}
