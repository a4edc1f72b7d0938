package com.evlalor.mylightningtracker.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.text.DateFormat;
import java.util.Locale;

/**
 * A strike as an item of the map's cluster manager. Items are equal when their strikes are.
 */
public class StrikeClusterItem implements ClusterItem {
    private final LatLng position;
    private final LightningStrike strike;

    /**
     * The position is given apart from the strike and is not compared by equals.
     */
    public StrikeClusterItem(final double latitude, final double longitude, final LightningStrike strike) {
        this.position = new LatLng(latitude, longitude);
        this.strike = strike;
    }

    public LightningStrike getStrike() {
        return strike;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * The marker title is the time of the strike.
     */
    @Override
    public String getTitle() {
        // Device-local time in the device's short format.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(strike.getDate());
    }

    @Override
    public String getSnippet() {
        // Locale.US keeps a dot as decimal separator: 51.50734, -0.12776 shows as "51.5073,
        // -0.1278".
        return String.format(Locale.US, "%.4f, %.4f", position.latitude, position.longitude);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality and hash follow the strike alone, so the cluster manager finds an item rebuilt
        // from the same strike.
        return other instanceof StrikeClusterItem && strike.equals(((StrikeClusterItem) other).strike);
    }

    @Override
    public int hashCode() {
        return strike.hashCode();
    }
}
