// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A map style: JSON text holding an array of style rules. */
public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(final String json) {
        this.json = json;
    }

    /** Reads the style JSON from a raw resource. */
    public static MapStyleOptions loadRawResourceStyle(final Context context, final int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (final IOException ex) {
            throw new Resources.NotFoundException("failed to read style resource " + resourceId + ": " + ex);
        }
    }

    /** Stand-in hook, not in the real API: the style's JSON text. */
    public String getJson() {
        return json;
    }
}
