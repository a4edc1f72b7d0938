package com.talvato.android.quinoa.lib.playservices.location;

import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Starts and stops location updates by one of two routes: a PendingIntent, or a LocationCallback
 * delivered on a Looper. Each stop method takes the same pending intent or callback that started
 * the updates, so each route has to be stopped through its own method.
 */
public interface ILocationClientHandler {

    /**
     * Request location updates via a Pending Intent
     * @param quinoaContext the quinoa context
     * @param locationRequest the location request
     * @param pendingIntent location updates will use this pending intent
     */
    void startMonitoringLocation(QuinoaContext quinoaContext, LocationRequest locationRequest, PendingIntent pendingIntent);


    /**
     * Stop location updates via Pending Intent
     * @param quinoaContext the quinoa context
     * @param pendingIntent the pending intent used to start location updates
     */
    void stopMonitoringLocation(QuinoaContext quinoaContext, PendingIntent pendingIntent);

    /**
     * Stop location updates via Location Callback
     * @param quinoaContext the quinoa context
     * @param listener the location callback used to start location updates
     */
    void stopMonitoringLocation(QuinoaContext quinoaContext, LocationCallback listener);

    /**
     * Request location updates via Callback
     * @param quinoaContext the quinoa context
     * @param locationRequest the location request
     * @param listener location updates will be sent via this listener
     * @param looperCallbackSource the looper the callback is delivered on
     */
    void startMonitoringLocation(QuinoaContext quinoaContext, LocationRequest locationRequest, LocationCallback listener, Looper looperCallbackSource);

}
