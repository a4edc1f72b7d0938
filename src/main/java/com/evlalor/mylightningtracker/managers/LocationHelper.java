package com.evlalor.mylightningtracker.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location, from Android's LocationManager (GPS, network and passive providers).
 * After start, every fix becomes the current location and the registered listeners hear of it
 * on the main thread. The last known location is the newest of the current fix and the fixes the
 * providers kept from before.
 */
public class LocationHelper {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    /**
     * At most one update every 10 seconds from each provider, with no minimum distance.
     */
    private static final long MIN_TIME_MILLIS = 10000;

    /**
     * Volatile because fixes are written on the main thread and read from the server thread.
     */
    private static volatile Location currentLocation;
    private static Context appContext;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // The latest fix wins whatever its provider, so a passive or network fix can replace a
            // GPS one.
            currentLocation = location;
            ConsentManager.notifyLocationUpdated();
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    /**
     * Asks each provider for updates, delivered on the main thread. Without the location
     * permission nothing is asked.
     */
    public static void start(final Activity activity) {
        appContext = activity.getApplicationContext();
        final LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }

        for (final String provider : PROVIDERS) {
            try {
                // Only providers the device has are asked; an unknown one would throw
                // IllegalArgumentException.
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, listener, Looper.getMainLooper());
                }
            } catch (final SecurityException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The newest fix received since start, or null.
     */
    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * The current fix, else the newest fix the providers kept.
     */
    public static Location getLastKnownLocation(final Context context) {
        Location best = currentLocation;
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A current fix is returned even if a provider kept a newer one.
        if (best != null || manager == null) {
            return best;
        }

        for (final String provider : PROVIDERS) {
            try {
                final Location location = manager.getLastKnownLocation(provider);
                // The newest kept fix by time; providers without one are passed over.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (final SecurityException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return best;
    }

    /**
     * As getLastKnownLocation, with the context the helper was last given.
     */
    public static Location getLastLocation() {
        final Context context = appContext;
        // Before any context was given, only the current fix is available.
        return context == null ? currentLocation : getLastKnownLocation(context);
    }

    /**
     * The device location as far as it is known: the current fix, else the last known one.
     */
    public static Location getLocation(final Context context) {
        // Remembers the context so getLastLocation can use it later.
        appContext = context.getApplicationContext();
        return getLastKnownLocation(context);
    }
}
