/*
 * Stand-in for Google Play services (play-services-location): the fused location provider. Its
 * fixes come from Android's LocationManager (the GPS and network providers, or the passive one for
 * PRIORITY_NO_POWER), so whatever feeds LocationManager feeds it. A fix is delivered as a
 * LocationResult: to a PendingIntent in the intent's extras, to a LocationCallback on its Looper.
 * Requests are kept per process, so any client can remove what another one requested.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FusedLocationProviderClient {

    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        return register(new Registration(context, request, callbackIntent, Looper.getMainLooper()));
    }

    /**
     * A null looper means the calling thread's looper, or the main one when the thread has none.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return register(new Registration(context, request, callback, orCurrent(looper)));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        return register(new Registration(context, request, listener, orCurrent(looper)));
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        return remove(callbackIntent);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return remove(callback);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        return remove(listener);
    }

    private static Looper orCurrent(Looper looper) {
        if (looper != null) {
            return looper;
        }
        return Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    }

    /**
     * A new request for the same PendingIntent, callback or listener replaces the old one.
     */
    private static Task<Void> register(Registration registration) {
        remove(registration.receiver);
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(registration);
        }
        try {
            registration.start();
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            // No permission, or no provider to ask.
            remove(registration.receiver);
            return Tasks.forException(e);
        }
    }

    private static Task<Void> remove(Object receiver) {
        List<Registration> removed = new ArrayList<>();
        synchronized (REGISTRATIONS) {
            for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
                if (registration.receiver.equals(receiver)) {
                    REGISTRATIONS.remove(registration);
                    removed.add(registration);
                }
            }
        }
        for (Registration registration : removed) {
            registration.stop();
        }
        return Tasks.forResult(null);
    }

    private static final class Registration implements android.location.LocationListener {
        private final Context context;
        private final LocationRequest request;
        private final Object receiver;
        private final Handler handler;
        private final LocationManager locationManager;
        private final List<String> providers = new ArrayList<>();
        private boolean available;

        Registration(Context context, LocationRequest request, Object receiver, Looper looper) {
            this.context = context;
            this.request = request;
            this.receiver = receiver;
            this.handler = new Handler(looper);
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            // Every priority except PRIORITY_NO_POWER asks both GPS and network, whereas Play
            // services would spare GPS at balanced or low power.
            List<String> wanted = request.getPriority() == LocationRequest.PRIORITY_NO_POWER
                    ? Collections.singletonList(LocationManager.PASSIVE_PROVIDER)
                    : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
            List<String> all = locationManager.getAllProviders();
            for (String provider : wanted) {
                if (all.contains(provider)) {
                    providers.add(provider);
                }
            }
            if (providers.isEmpty()) {
                throw new IllegalStateException("No location provider for " + request);
            }
            available = isAvailable();
            long minTimeMs = Math.min(request.getInterval(), request.getFastestInterval());
            for (String provider : providers) {
                // The minimum distance is always 0, so the request's smallest displacement has no
                // effect. Its number of updates is never read, so fixes keep coming until removal
                // or expiry, unlike in Play services.
                locationManager.requestLocationUpdates(provider, minTimeMs, 0f, this, handler.getLooper());
            }
            if (request.getExpirationTime() != Long.MAX_VALUE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remove(receiver);
                    }
                }, Math.max(0, request.getExpirationTime() - SystemClock.elapsedRealtime()));
            }
            if (receiver instanceof LocationCallback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LocationCallback) receiver).onLocationAvailability(new LocationAvailability(available));
                    }
                });
            }
        }

        void stop() {
            handler.removeCallbacksAndMessages(null);
            locationManager.removeUpdates(this);
        }

        private boolean isAvailable() {
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLocationChanged(Location location) {
            LocationResult result = LocationResult.create(Collections.singletonList(location));
            if (receiver instanceof PendingIntent) {
                Intent fillIn = new Intent();
                result.putInto(fillIn);
                try {
                    ((PendingIntent) receiver).send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    remove(receiver);
                }
            } else if (receiver instanceof LocationCallback) {
                ((LocationCallback) receiver).onLocationResult(result);
            } else {
                ((LocationListener) receiver).onLocationChanged(location);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            availabilityChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            availabilityChanged();
        }

        private void availabilityChanged() {
            boolean nowAvailable = isAvailable();
            if (receiver instanceof LocationCallback && nowAvailable != available) {
                available = nowAvailable;
                ((LocationCallback) receiver).onLocationAvailability(new LocationAvailability(available));
            }
        }
    }
}
