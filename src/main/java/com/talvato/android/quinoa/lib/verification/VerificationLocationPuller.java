/*
 * Runs a location request for data-collection verification and triggers a fake visit once a
 * location arrives. triggerLocationPulling registers the shared VerificationLocationCallback with
 * the client handler. The callback reports back through this class's ILocationPullerCallback
 * methods, and both outcomes call cleanup, which unregisters the same callback. The constructor
 * links the callback back to this object, so the callback can forward results as soon as the
 * puller is built.
 */
package com.talvato.android.quinoa.lib.verification;

import com.google.android.gms.location.LocationRequest;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;

public class VerificationLocationPuller implements ILocationPullerCallback {

    private static final Tracer TRACER = new Tracer("VerificationLocationPuller");
    /**
     * One minute and one second, in milliseconds as TimeConstants computes them, used as the
     * request expiry and update interval.
     */
    private final long locRequestExpirationMs = TimeConstants.MINUTE.numMs(1L);
    private final long locRequestIntervalMs = TimeConstants.SECOND.numMs(1L);
    private final QuinoaContext quinoaContext;
    private final ILocationClientHandler locationClientHandler;
    private final VerificationLocationCallback locationCallback;

    public VerificationLocationPuller(QuinoaContext quinoaContext,
        ILocationClientHandler locationClientHandler, VerificationLocationCallback locationCallback) {
        this.quinoaContext = quinoaContext;
        this.locationClientHandler = locationClientHandler;
        this.locationCallback = locationCallback;

        this.locationCallback.setVerificationLocationPullerCallback(this);
    }

    void cleanup(){
        TRACER.trace("cleanup");
        // Unregisters the same callback instance that triggerLocationPulling registered, ending
        // further updates.
        locationClientHandler.stopMonitoringLocation(quinoaContext, locationCallback);
    }

    DataCollectionVerification getDataCollectionVerification() {
        return DataCollectionVerificationBuilder.build(quinoaContext);
    }

    long getLocRequestExpirationMs() {
        return locRequestExpirationMs;
    }

    long getLocRequestIntervalMs() {
        return locRequestIntervalMs;
    }

    @Override
    public void onLocationResult(boolean isGoodLocation) {
        // Only a non-null location triggers the fake visit; cleanup runs either way, so monitoring
        // stops after the first result.
        if (isGoodLocation){
            getDataCollectionVerification().triggerFakeVisit();
        }
        cleanup();
    }

    @Override
    public void onLocationUnavailability() {
        cleanup();
    }

    public void triggerLocationPulling() {
        // Both values are read through the getters rather than the fields.
        long expirationInMs = getLocRequestExpirationMs();
        long locRequestIntervalMs = getLocRequestIntervalMs();
        LocationRequest locationRequest = LocationRequest.create();
        // After this duration the request stops producing updates.
        locationRequest.setExpirationDuration(expirationInMs);
        // balanced power accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(locRequestIntervalMs);
        // Equal to the interval, so updates are requested no faster than once per interval.
        locationRequest.setFastestInterval(locRequestIntervalMs);

        locationClientHandler.startMonitoringLocation(quinoaContext, locationRequest, locationCallback, null);
    }
}
