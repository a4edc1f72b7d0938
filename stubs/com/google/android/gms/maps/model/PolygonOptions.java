// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

/** What a new polygon looks like. Nothing in this build draws one, so it holds no settings. */
public final class PolygonOptions {
}
