package com.talvato.android.quinoa.lib.playservices.location;

import android.content.Intent;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Starts and stops location updates delivered to a service intent or to a listener. Each stop
 * method takes the intent or listener that started the updates.
 */
public interface LocationClientHandler {

    QuinoaContext getContext();

    /**
     * Stop these updates by passing the same intent to stopMonitoringLocation(Intent).
     */
    void startMonitoringLocation(LocationRequest locationRequest, Intent serviceIntent);

    void stopMonitoringLocation(Intent serviceIntent);

    /**
     * Stop these updates by passing this same listener to
     * stopMonitoringLocation(LocationListener).
     */
    void startMonitoringLocation(LocationRequest locationRequest, LocationListener listener);

    void stopMonitoringLocation(LocationListener listener);
}
