package com.evlalor.mylightningtracker.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each single strike as a dot whose colour tells its age: yellow for the last 5 minutes,
 * orange up to 15 minutes, red after that. Strikes age while they are shown, so MainActivity
 * passes every displayed item to updateItem after each refresh.
 */
public class StrikeClusterRenderer extends DefaultClusterRenderer<StrikeClusterItem> {
    /**
     * Upper bounds in minutes of each colour; AGE_COLORS needs exactly one entry more than this.
     */
    private static final int[] AGE_MINUTES = {5, 15};
    private static final int[] AGE_COLORS = {Color.parseColor("#ffff3b"), Color.parseColor("#ff9800"), Color.parseColor("#f44336")};

    /**
     * One icon per colour, built on first use and shared by all markers of that age.
     */
    private final BitmapDescriptor[] icons = new BitmapDescriptor[AGE_COLORS.length];
    private final int dotSize;

    public StrikeClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<StrikeClusterItem> clusterManager) {
        super(context, map, clusterManager);
        // 12 dp in pixels: at density 2.0 that is 24.
        dotSize = Math.round(12 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onBeforeClusterItemRendered(final StrikeClusterItem item, final MarkerOptions markerOptions) {
        // super runs first so the icon set below replaces whatever it set.
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.icon(iconFor(item));
    }

    /**
     * Recolours the marker of an item to its current age. Items inside a cluster have no marker
     * of their own and are left alone.
     */
    public void updateItem(final StrikeClusterItem item) {
        final Marker marker = getMarker(item);
        if (marker != null) {
            marker.setIcon(iconFor(item));
        }
    }

    private BitmapDescriptor iconFor(final StrikeClusterItem item) {
        // Whole minutes, rounded down: 4 min 59 s is 4 (yellow), 5 min is orange, 15 min is red. A
        // strike dated up to a minute ahead gives 0 and stays yellow.
        final long ageMinutes = (System.currentTimeMillis() - item.getStrike().getDate().getTime()) / 60000;
        int bucket = 0;
        while (bucket < AGE_MINUTES.length && ageMinutes >= AGE_MINUTES[bucket]) {
            bucket++;
        }

        if (icons[bucket] == null) {
            final Bitmap bitmap = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(AGE_COLORS[bucket]);
            // Centre and radius are half the bitmap, so the circle touches every edge.
            new Canvas(bitmap).drawCircle(dotSize / 2f, dotSize / 2f, dotSize / 2f, paint);
            icons[bucket] = BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return icons[bucket];
    }
}
