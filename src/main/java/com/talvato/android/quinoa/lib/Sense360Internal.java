/*
 * Holds the SDK's internal start and stop logic, plus one application context kept statically for
 * code such as Tracer that has none of its own. init stores that context; start enqueues the
 * device info job, saves the debug flag, makes sure a user id exists and asks a ServiceController
 * whether the SDK may run before enabling it. stop cancels the start job and periodic services,
 * stops visit detection and clears the static context.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.configuration.LogDeviceInfoJobEnqueuer;
import com.talvato.android.quinoa.lib.errors.TopLevelExceptionHandlerHelper;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * The {@link Sense360Internal} class contains methods that are considered to be SDK internals and
 * thus should not be exposed to third-parties. To allow for testability some methods have default
 * access modifier but shouldn't be visible publicly.
 */
public final class Sense360Internal {

    private static final Tracer TRACER = new Tracer(Sense360Internal.class.getSimpleName());

    /**
     * The lint check for static context fields is silenced here; storeContextStatically keeps the
     * application context, while the testing setter stores whatever it is given.
     */
    @SuppressLint("StaticFieldLeak")

    private static Context context;

    private Sense360Internal() {
    }

    /**
     * Wires a periodic-service job scheduler and a time-based interval controller into the
     * enqueuer, then enqueues the device info job; start calls this before any start check, so it
     * runs even when start later fails.
     */
    private static void enqueueLogDeviceInfoJob(QuinoaContext quinoaContext) {
        SenseJobScheduler senseJobScheduler = SenseJobScheduler.buildForPeriodicServices(quinoaContext);
        TimeHelper timeHelper = new TimeHelper();
        EventTriggerByIntervalController eventTriggerByIntervalController =
                new EventTriggerByIntervalController(quinoaContext, timeHelper);
        LogDeviceInfoJobEnqueuer logDeviceInfoJobEnqueuer =
                new LogDeviceInfoJobEnqueuer(senseJobScheduler, eventTriggerByIntervalController);
        logDeviceInfoJobEnqueuer.enqueueJob();
    }

    /**
     * Returns null before init has run and again after stop, and Tracer skips error recording
     * while it is null.
     */
    public static Context getApplicationContext() {
        return context;
    }

    static void init(Context applicationContext) {
        storeContextStatically(applicationContext);
        TopLevelExceptionHandlerHelper.createTopLevelExceptionHandler();
    }

    private static void resetContext() {
        context = null;
    }

    static int start(Context applicationContext, boolean runningInDebugMode) {
        try {
            // This local QuinoaContext shadows the static field, so start never stores the context
            // itself; only init does.
            QuinoaContext context = new QuinoaContext(applicationContext);
            enqueueLogDeviceInfoJob(context);

            SdkManager sdkManager = new SdkManager(context);
            // The debug flag is saved before the start checks, so it is kept even when the start
            // fails; userOptIn reads it back.
            sdkManager.setInDebugMode(runningInDebugMode);

            return startService(context);
        } catch (Exception e) {
            TRACER.traceWarning("start", e);
        }

        return SdkStartResultCodes.RESULT_UNKNOWN_FAILURE;
    }

    private static int startService(QuinoaContext context) {
        UserDataManager userDataManager = new UserDataManager(context);
        SdkManager sdkManager = new SdkManager(context);

        // Passing this userDataManager and sdkManager makes the controller share them, so
        // canStartService sees the id saved below; the builder fills the other nulls with
        // defaults.
        ServiceController serviceController =
                ServiceControllerBuilder.build(context, userDataManager, null, null,
                        sdkManager, null, null, null);
        String userId = userDataManager.getUserId();
        // A missing or empty id is replaced by the device's Sense id and saved; if that is empty
        // too, canStartService returns RESULT_NO_USER_ID.
        if (TextUtils.isEmpty(userId)) {
            DeviceServices deviceServices = new DeviceServices(context);
            userId = deviceServices.getSenseId();

            userDataManager.saveUserId(userId);
        }

        int startResult = serviceController.canStartService();

        // Only a success code marks the SDK as started and schedules the repeating start job; any
        // other code is just logged and returned to the caller.
        if (startResult == SdkStartResultCodes.RESULT_SUCCESS) {
            sdkManager.setSdkStarted(true);
            serviceController.enableSdk(userId);
        } else {
            TRACER.traceProductionDebugLog("Failed to start Sense360 SDK "
                    + BuildConfig.VERSION_CODE + " for user " + userId
                    + ". Result code = " + startResult);
        }

        return startResult;
    }

    /**
     * Stops the quinoa service: cancels the scheduled jobs and stops visit detection.
     *
     * @param applicationContext the context of the application this method is being called from
     */
    public static void stop(Context applicationContext) {
        try {
            QuinoaContext context = new QuinoaContext(applicationContext);

            SdkManager sdkManager = new SdkManager(context);
            GcmNetworkManager gcmNetworkManager = context.getGcmNetworkManager();
            TimeHelper timeHelper = new TimeHelper();
            ScheduledServiceManager scheduledServiceManager =
                    new ScheduledServiceManager(context, timeHelper);
            SenseJobScheduler senseJobScheduler = SenseJobScheduler.buildForPeriodicServices(context);

            ServiceController serviceController = ServiceControllerBuilder.build(context, null, null,
                    null, sdkManager, senseJobScheduler, null, null);
            serviceController.disableSdk();

            PeriodicServiceScheduler periodicServiceScheduler =
                    PeriodicServiceSchedulerBuilder.build(context, gcmNetworkManager,
                            scheduledServiceManager, null, senseJobScheduler);
            periodicServiceScheduler.cancelAll();

            VisitDetector visitDetector =
                    VisitDetectorBuilder.build(context);
            visitDetector.stop();

            sdkManager.setSdkStarted(false);
        } catch (Exception e) {
            TRACER.traceWarning("stop", e);
        } finally {
            // Runs even if a step above threw, so the static context is always cleared and Tracer
            // stops recording errors until init runs again.
            resetContext();
        }
    }

    private static void storeContextStatically(Context applicationContext) {
        // Keeps the first context, so later calls do nothing; the application context is taken so
        // no shorter-lived context is held.
        if (context == null) {
            context = applicationContext.getApplicationContext();
        }
    }

    /**
     * This is only to be used for testing purposes. Using it in production code will cause the SDK
     * not to behave as expected.
     *
     * @param contextForTesting the context to be used when testing
     */
    public static void storeContextStaticallyForTesting(Context contextForTesting) {
        context = contextForTesting;
    }
}
