/*
 * Starts and stops fused location updates through the FusedLocationProviderClient taken from the
 * QuinoaContext. Updates are delivered either to a PendingIntent or to a LocationCallback on a
 * given Looper. Both start methods first check the fine location permission. When it is missing,
 * no request is made and a LOCATION_PERMISSION_DENIED event is logged. When it is granted but the
 * request task fails, a GOOGLE_CLIENT_CONNECTION_FAILED event is logged instead. Stop calls skip
 * the permission check and attach no failure handling. getInstance provides one shared instance,
 * while the package-level constructor takes its permission and logging helpers as arguments.
 */
package com.talvato.android.quinoa.lib.playservices.location;

import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocationClientHandlerV3 implements ILocationClientHandler {

    private static final Tracer TRACER = new Tracer(LocationClientHandlerV3.class.getSimpleName());
    private static final Object INSTANCE_LOCK = new Object();

    private final PermissionUtils permissionUtils;
    private final GeneralEventLogger generalEventLogger;

    private static LocationClientHandlerV3 theInstance;

    LocationClientHandlerV3(PermissionUtils utils, GeneralEventLogger eventLogger) {
        this.permissionUtils = utils;
        this.generalEventLogger = eventLogger;
    }

    public static ILocationClientHandler getInstance() {

        // Double-checked creation guarded by INSTANCE_LOCK. The first call wires in a new
        // PermissionUtils and the shared GeneralEventLogger.INSTANCE.
        if (theInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (theInstance == null) {
                    theInstance = new LocationClientHandlerV3(new PermissionUtils(),
                            GeneralEventLogger.INSTANCE);
                }
            }
        }
        return theInstance;
    }

    @Override
    public void startMonitoringLocation(final QuinoaContext quinoaContext, final LocationRequest locationRequest, final PendingIntent pendingIntent) {
        if (hasLocationPermission(quinoaContext)) {
            TRACER.trace("Start location monitoring via PendingIntent: " + locationRequest);
            // requestLocationUpdates returns a Task, and only its failure is observed; success
            // needs no action here.
            quinoaContext.getFusedLocationProviderClient().requestLocationUpdates(locationRequest, pendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The exception itself is not recorded, only the current time and the
                            // event type.
                            generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                        }
                    });
        } else {
            logLocationDeniedEvent(this.generalEventLogger, "location_permission_denied");
            TRACER.traceWarning("User has not granted location permission.");
        }
    }

    @Override
    public void stopMonitoringLocation(final QuinoaContext quinoaContext, PendingIntent pendingIntent) {
        TRACER.trace("Stop location monitoring via PendingIntent: " + pendingIntent);
        // pendingIntent identifies the updates to remove, as passed when they were started. The
        // returned task is not observed.
        quinoaContext.getFusedLocationProviderClient().removeLocationUpdates(pendingIntent);
    }

    @Override
    public void stopMonitoringLocation(final QuinoaContext quinoaContext, LocationCallback listener) {
        TRACER.trace("Stop location monitoring via LocationCallback: " + listener);
        quinoaContext.getFusedLocationProviderClient().removeLocationUpdates(listener);
    }

    @Override
    public void startMonitoringLocation(final QuinoaContext quinoaContext, final LocationRequest locationRequest, final LocationCallback listener, Looper looper) {
        if (hasLocationPermission(quinoaContext)) {
            TRACER.trace("Start location monitoring via LocationCallback: " + locationRequest);
            // Updates go to listener on the given looper, with the same failure logging as the
            // PendingIntent variant.
            quinoaContext.getFusedLocationProviderClient().requestLocationUpdates(locationRequest, listener, looper)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                        }
                    });
        } else {
            logLocationDeniedEvent(this.generalEventLogger, "location_permission_denied");
            TRACER.traceWarning("User has not granted location permission.");
        }
    }

    private boolean hasLocationPermission(QuinoaContext quinoaContext) {
        // Only ACCESS_FINE_LOCATION is checked, and that single check gates both start methods.
        return permissionUtils.isPermissionGranted(quinoaContext.getContext(), "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Builds an event with a single extra value under "reason". The method is static and takes the
     * logger as a parameter, so callers can use it without an instance.
     */
    static void logLocationDeniedEvent(final GeneralEventLogger eventLogger, final String reason) {
        final Map<String, String> extraValues = new HashMap<>();
        extraValues.put("reason", reason);
        eventLogger.log(new GenericEventData(new Date(), EventTypes.LOCATION_PERMISSION_DENIED, extraValues), false);
    }
}
