// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/**
 * Tiles drawn over the map from a {@link TileProvider}. It keeps its provider and transparency and
 * counts the clears of its tile cache. After remove() it is off the map.
 */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private float transparency;
    private int clearTileCacheCount;
    private boolean removed;

    /** Stand-in: made only by {@link com.google.android.gms.maps.GoogleMap#addTileOverlay}. */
    public TileOverlay(final TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
    }

    /** 0 is opaque, 1 fully transparent. */
    public void setTransparency(final float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    /** Drops the tiles fetched so far, so that they are asked for again. */
    public void clearTileCache() {
        // Only counts; the real overlay drops its cached tiles and asks for them again.
        clearTileCacheCount++;
    }

    public void remove() {
        removed = true;
    }

    /** Stand-in hook, not in the real API: whether remove() took the overlay off the map. */
    public boolean isRemoved() {
        return removed;
    }

    /** Stand-in hook, not in the real API: the provider the overlay's tiles come from. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /** Stand-in hook, not in the real API: how many times clearTileCache() was called. */
    public int getClearTileCacheCount() {
        return clearTileCacheCount;
    }
}
