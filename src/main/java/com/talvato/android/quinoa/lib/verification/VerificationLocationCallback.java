/*
 * Adapts Play services location callbacks into calls on an ILocationPullerCallback, and shows a
 * verification notification when location is unavailable. setVerificationLocationPullerCallback
 * must run before any callback arrives, because both handlers call the stored puller without a
 * null check. VerificationLocationPuller does this in its constructor.
 */
package com.talvato.android.quinoa.lib.verification;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;

public class VerificationLocationCallback extends LocationCallback {

    private static final Tracer TRACER = new Tracer("VerificationLocationCallback");

    private final QuinoaContext quinoaContext;
    private ILocationPullerCallback locationPullerCallback;

    public VerificationLocationCallback(QuinoaContext quinoaContext){
        this.quinoaContext = quinoaContext;
    }

    /**
     * Acts only on false; an available location triggers nothing here.
     */
    void doActionOnLocationAvailability(boolean isLocationAvailable) {
        if (!isLocationAvailable) {
            TRACER.traceError(new RuntimeException(
                "Location services not available. Please check location settings."));
            getDataCollectionVerification().showNotification("Location services not available. Please check location settings.",
                false);
            locationPullerCallback.onLocationUnavailability();
        }
    }

    /**
     * Builds a new DataCollectionVerification on each call; no instance is cached.
     */
    DataCollectionVerification getDataCollectionVerification() {
        return DataCollectionVerificationBuilder.build(quinoaContext);
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        boolean locAvailable = availability.isLocationAvailable();
        doActionOnLocationAvailability(locAvailable);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Location currLocation = locationResult.getLastLocation();
        // getLastLocation can be null; that case is traced as an error and forwarded as false.
        if (currLocation == null){
            TRACER.traceError(new RuntimeException("No location received, either location pull timeout or no cached location available."));
        }
        else {
            TRACER.trace("Location found");
        }

        locationPullerCallback.onLocationResult(currLocation != null);
    }

    void setVerificationLocationPullerCallback(ILocationPullerCallback locationPullerCallback) {
        this.locationPullerCallback = locationPullerCallback;
    }
}
