/*
 * Starts and stops the activity-recognition updates that Play services delivers to a caller's
 * PendingIntent, using the recognition client taken from the QuinoaContext. Starting first checks
 * the Play services activity-recognition permission; if it is missing, it only traces a warning
 * and makes no request. A failed start task logs a GOOGLE_CLIENT_CONNECTION_FAILED event and is
 * not retried. Stopping does no permission check. getInstance lazily builds one shared instance
 * with default collaborators, while the package-private constructor accepts others.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

import com.google.android.gms.tasks.OnFailureListener;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;

import java.util.Date;

/**
 * This class is used to start/stop activity recognition monitoring
 * through the activity recognition client.
 */
@SuppressWarnings("PMD.UnnecessaryFullyQualifiedName")
public class ActivityClientHandlerV3 implements IActivityClientHandler {

    private static final Tracer TRACER = new Tracer(ActivityClientHandlerV3.class.getSimpleName());

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ActivityClientHandlerV3 theInstance;
    private static final Object INSTANCE_LOCK = new Object();

    private static final String ACTIVITY_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * getInstance supplies a new PermissionUtils and the shared GeneralEventLogger.INSTANCE here.
     */
    private final PermissionUtils permissionUtils;
    private final GeneralEventLogger generalEventLogger;

    ActivityClientHandlerV3(final PermissionUtils permissionUtils,
                            final GeneralEventLogger generalEventLogger) {
        this.permissionUtils = permissionUtils;
        this.generalEventLogger = generalEventLogger;
    }

    public static IActivityClientHandler getInstance() {
        // The first check skips the lock once the instance exists. The second check, under
        // INSTANCE_LOCK, lets only the first thread through create the instance when several
        // threads race on first use.
        if (theInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (theInstance == null) {
                    theInstance = new ActivityClientHandlerV3(new PermissionUtils(), GeneralEventLogger.INSTANCE);
                }
            }
        }
        return theInstance;
    }

    private boolean hasActivityPermission(final QuinoaContext sensetrackContext) {
        return permissionUtils.isPermissionGranted(sensetrackContext.getContext(), ACTIVITY_PERMISSION);
    }

    @Override
    public void startMonitoringActivity(final QuinoaContext sensetrackContext,
                                        final long detectionIntervalMilliseconds,
                                        final PendingIntent pendingIntent) {

        if (hasActivityPermission(sensetrackContext)) {
            TRACER.trace("Start activity monitoring via PendingIntent: "
                    + pendingIntent
                    + " at interval "
                    + detectionIntervalMilliseconds
                    + "ms"
            );
            // requestActivityUpdates returns a Task. Only its failure is observed; success is
            // neither traced nor logged.
            sensetrackContext.getActivityRecognitionClient()
                    .requestActivityUpdates(detectionIntervalMilliseconds, pendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(final Exception ex) {
                            generalEventLogger.log(
                                    new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED),
                                    false
                            );
                        }
                    });
        } else {
            TRACER.traceWarning("User has not granted activity permission.");
        }
    }

    @Override
    public void stopMonitoringActivity(final QuinoaContext sensetrackContext,
                                       final PendingIntent pendingIntent) {
        TRACER.trace("Stop activity monitoring via PendingIntent: " + pendingIntent);
        // The Task returned by removeActivityUpdates is ignored, so a failed removal goes
        // unreported.
        sensetrackContext.getActivityRecognitionClient().removeActivityUpdates(pendingIntent);
    }
}
