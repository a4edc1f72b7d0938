/*
 * Connects start and stop commands for location updates to the Google Play services fused location
 * API through a shared SenseGoogleApiClient. The public start and stop methods make no location
 * call themselves. Each wraps its arguments in a LocationCallbackRequest tagged START or STOP and
 * passes it to the client's send. The handler registers itself as the client's callback, and
 * connected receives a live GoogleApiClient together with a request. It then dispatches on the tag
 * to requestLocationUpdate or removeLocationUpdate. One process-wide instance is created lazily by
 * getInstance and can be cleared by reset.
 */
package com.talvato.android.quinoa.lib.playservices.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClient;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClientCallback;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.playservices.activity.ClientConnectType;

public class LocationClientHandlerV2 implements LocationClientHandler, SenseGoogleApiClientCallback<LocationCallbackRequest> {

    private static LocationClientHandlerV2 instance;
    private static final Tracer TRACER = new Tracer("LocationClientHandlerV2");

    /**
     * Built for LocationServices.API under the name "SenseLocationClientV2", and typed to carry
     * LocationCallbackRequest objects back to connected.
     */
    private final SenseGoogleApiClient<LocationCallbackRequest> senseGoogleApiClient;
    private final QuinoaContext quinoaContext;

    private LocationClientHandlerV2(QuinoaContext quinoaContext, SenseGoogleApiFactory apiFactory) {
        this.quinoaContext = quinoaContext;
        this.senseGoogleApiClient = apiFactory.getSenseGoogleApiClient(quinoaContext, "SenseLocationClientV2", LocationServices.API);
        // Registers this object as the client's callback so the client can invoke connected below.
        this.senseGoogleApiClient.addCallback(this);
    }

    /**
     * Get a {@link LocationClientHandler} to interface with the Google Play Service Location API.
     * The instance holds a reference to the context given as the first argument.
     *
     * @param context quinoa context, make sure this is the Application context
     * @param googleApiFactory factory used to create the Google API client
     * @return a {@link LocationClientHandler} instance
     */
    public static LocationClientHandler getInstance(QuinoaContext context, SenseGoogleApiFactory googleApiFactory) {
        // Double-checked creation: only the first call builds the instance, so the context and
        // factory passed on later calls are ignored.
        if (instance == null) {
            synchronized (LocationClientHandlerV2.class) {
                if (instance == null) {
                    instance = new LocationClientHandlerV2(context, googleApiFactory);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the singleton so the next getInstance call builds a new handler from its arguments.
     */
    static void reset() {
        instance = null;
    }

    @Override
    public QuinoaContext getContext() {
        return this.quinoaContext;
    }

    /**
     * The intent target is checked before the listener, and a request with neither does nothing.
     * The PendingIntent is rebuilt from the stored Intent with the same 0 argument that
     * requestLocationUpdate uses, so start and stop derive it the same way.
     */
    void removeLocationUpdate(GoogleApiClient googleApiClient, LocationCallbackRequest request) {
        TRACER.trace("Remove location update: " + request);
        if (request.getIntentServiceHandler() != null) {
            final PendingIntent callbackIntent = quinoaContext.createPendingIntent(request.getIntentServiceHandler(), 0);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, callbackIntent);
        }
        else if (request.getLocationListener() != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, request.getLocationListener());
        }
    }

    /**
     * Uses the same target choice as removal. The LocationRequest carried by the request sets the
     * update parameters.
     */
    void requestLocationUpdate(GoogleApiClient googleApiClient, LocationCallbackRequest request) {
        TRACER.trace("Request location update: " + request);
        if (request.getIntentServiceHandler() != null) {
            final PendingIntent callbackIntent = quinoaContext.createPendingIntent(request.getIntentServiceHandler(), 0);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request.getLocationRequest(), callbackIntent);
        }
        else if (request.getLocationListener() != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request.getLocationRequest(), request.getLocationListener());
        }
    }

    @Override
    public void startMonitoringLocation(final LocationRequest locationRequest, final Intent serviceIntent) {
        TRACER.trace("START monitoring requested, location request: " + locationRequest);
        senseGoogleApiClient.send(new LocationCallbackRequest(ClientConnectType.START, locationRequest, serviceIntent));
    }

    @Override
    public void stopMonitoringLocation(Intent serviceIntent) {
        TRACER.trace("STOP monitoring requested: " + serviceIntent);
        // Stopping needs no LocationRequest, so null is passed. Removal uses only the intent.
        senseGoogleApiClient.send(new LocationCallbackRequest(ClientConnectType.STOP, null, serviceIntent));
    }

    @Override
    public void connected(QuinoaContext quinoaContext, GoogleApiClient client, LocationCallbackRequest request) {
        TRACER.trace("Connected: " + request.getConnectType());

        // Any connect type other than START or STOP falls back to removing updates, so an
        // unexpected command stops updates instead of starting them.
        switch (request.getConnectType()) {
            case START:
                requestLocationUpdate(client, request);
                break;
            case STOP:
                removeLocationUpdate(client, request);
                break;
            default:
                TRACER.trace("ClientConnectType is unknown, shutting down just in case. ConnectType: " + request.getConnectType());
                removeLocationUpdate(client, request);
        }
    }

    @Override
    public void startMonitoringLocation(LocationRequest locationRequest, LocationListener listener) {
        TRACER.trace("START monitoring requested, location request: " + locationRequest);
        senseGoogleApiClient.send(new LocationCallbackRequest(ClientConnectType.START, locationRequest, listener));
    }

    @Override
    public void stopMonitoringLocation(LocationListener listener) {
        TRACER.trace("STOP monitoring requested: " + listener);
        // As in the intent variant, the listener alone identifies which updates to remove.
        senseGoogleApiClient.send(new LocationCallbackRequest(ClientConnectType.STOP, null, listener));
    }
}
