// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/** A source of map tiles for a tile overlay. The stand-in fetches no tile, so nothing asks it for one. */
public interface TileProvider {
}
