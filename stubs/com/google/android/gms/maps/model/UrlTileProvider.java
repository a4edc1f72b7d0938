// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

import java.net.URL;

/** A tile source that names each tile's URL; {@link #getTileUrl} returns null where there is no tile. */
public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    /** Tile size in pixels. */
    public UrlTileProvider(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
