package com.talvato.android.quinoa.lib.visit;

import android.location.Location;
import android.os.HandlerThread;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One location pull of the visit detector: asks the location client for fixes as the request
 * says and waits, on the calling (worker) thread, for one good enough. Used by the alarm and job
 * pullers, whose work runs on its own thread.
 */
class VisitLocationPull extends LocationCallback {

    /**
     * Extra of a single pull: the accuracy in metres a fix must have to end the pull early.
     */
    static final String EXTRA_REQUIRED_ACCURACY_M = "extra_required_accuracy_m";

    private static final Tracer TRACER = new Tracer(VisitLocationPull.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final ILocationClientHandler locationClientHandler;
    private final VisitLocationRequest visitLocationRequest;
    private final long requiredAccuracyM;
    /**
     * The count is 1, so the first good fix releases take(), and later countDowns change nothing.
     */
    private final CountDownLatch goodLocationReceived = new CountDownLatch(1);
    /**
     * Guarded by this: it is written on the callback thread and read on the caller's.
     */
    private Location bestLocation;

    /**
     * @param requiredAccuracyM 0 takes the first fix; otherwise the pull waits for a fix at least
     *                          this accurate and ends with the most accurate one when it expires
     */
    VisitLocationPull(QuinoaContext quinoaContext, ILocationClientHandler locationClientHandler,
                      VisitLocationRequest visitLocationRequest, long requiredAccuracyM) {
        this.quinoaContext = quinoaContext;
        this.locationClientHandler = locationClientHandler;
        this.visitLocationRequest = visitLocationRequest;
        this.requiredAccuracyM = requiredAccuracyM;
    }

    /**
     * Blocks until a good fix comes or the request expires. Null when no fix came.
     */
    Location take() {
        // Using the same value as interval and fastest interval keeps fixes from coming faster
        // than asked. The expiration lets the location service stop by itself, and await uses the
        // same duration.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(visitLocationRequest.getInterval())
                .setFastestInterval(visitLocationRequest.getInterval())
                .setExpirationDuration(visitLocationRequest.getExpirationDuration());
        // Callbacks need a looper, and the calling thread sits blocked in await, so they get a
        // thread of their own.
        HandlerThread callbackThread = new HandlerThread(VisitLocationPull.class.getSimpleName());
        callbackThread.start();
        locationClientHandler.startMonitoringLocation(quinoaContext, locationRequest, this, callbackThread.getLooper());
        try {
            // The timeout result is not needed, because bestLocation already holds the best fix so
            // far.
            goodLocationReceived.await(visitLocationRequest.getExpirationDuration(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The pull ends with whatever fix it
            // has.
            Thread.currentThread().interrupt();
        } finally {
            // Monitoring stops and the thread quits on every way out, a timeout or an interrupt
            // included.
            locationClientHandler.stopMonitoringLocation(quinoaContext, this);
            callbackThread.quitSafely();
        }
        synchronized (this) {
            TRACER.trace("Pulled location: " + bestLocation);
            return bestLocation;
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Location location = locationResult.getLastLocation();
        if (location == null) {
            return;
        }
        synchronized (this) {
            // A smaller accuracy is a tighter radius in metres, so the best fix is the one with
            // the smallest value.
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        // With requiredAccuracyM 50, a 30 m fix ends the pull, while a 120 m fix is only kept as
        // the best so far. The latch is thread-safe, so this needs no lock.
        if (requiredAccuracyM <= 0 || location.getAccuracy() <= requiredAccuracyM) {
            goodLocationReceived.countDown();
        }
    }
}
