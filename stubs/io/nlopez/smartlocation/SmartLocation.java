// Stand-in for the SmartLocation library (io.nlopez.smartlocation, not served on Maven Central):
// only SmartLocation.with(context).geocoding().stop(), the one chain the app calls. No geocoding is
// ever started through this stand-in (the app geocodes with android.location.Geocoder), so stop()
// only marks the control stopped.
package io.nlopez.smartlocation;

import android.content.Context;

public class SmartLocation {
    private SmartLocation() {
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation();
    }

    public GeocodingControl geocoding() {
        return new GeocodingControl();
    }

    public static class GeocodingControl {
        private boolean stopped;

        public void stop() {
            stopped = true;
        }
    }
}
