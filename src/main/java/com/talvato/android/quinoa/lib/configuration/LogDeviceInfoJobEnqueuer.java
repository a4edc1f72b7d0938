package com.talvato.android.quinoa.lib.configuration;

import android.os.Bundle;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;

/**
 * Queues one config download in "log device info and check SDK state" mode: the server learns the
 * device state and answers whether the SDK is active, even while the SDK may not run. It is queued
 * at most once per config update interval; ConfigDownloadTask marks the trigger after a
 * successful run.
 */
public class LogDeviceInfoJobEnqueuer {

    private static final Tracer TRACER = new Tracer(LogDeviceInfoJobEnqueuer.class.getSimpleName());

    /**
     * The marker travels as an extras key for JobScheduler (BaseJobService,
     * ConfigDownloadJobService) and inside the task tag for GCM (BaseGcmTaskService,
     * ConfigDownloadGcmService). It is also the trigger key.
     */
    public static final String LOG_DEVICE_INFO_AND_CHECK_SDK_STATE = "LogDeviceInfoAndCheckSdkState";

    /**
     * The default config update interval in milliseconds: for example, 3600 seconds gives
     * 3,600,000 ms.
     */
    static final long TRIGGER_INTERVAL_MS =
            TimeConstants.SECOND.numMs(BuildConfig.DEFAULT_CONFIG_UPDATE_INTERVAL_SECS);

    private final SenseJobScheduler senseJobScheduler;
    private final EventTriggerByIntervalController eventTriggerByIntervalController;

    public LogDeviceInfoJobEnqueuer(SenseJobScheduler senseJobScheduler,
                                    EventTriggerByIntervalController eventTriggerByIntervalController) {
        this.senseJobScheduler = senseJobScheduler;
        this.eventTriggerByIntervalController = eventTriggerByIntervalController;
    }

    public void enqueueJob() {
        // This only checks the trigger. ConfigDownloadTask sets it after a successful run, so a
        // failed or still-queued run lets another job be enqueued.
        if (!eventTriggerByIntervalController.canTrigger(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE, TRIGGER_INTERVAL_MS)) {
            TRACER.trace("Device info was logged less than " + TRIGGER_INTERVAL_MS + "ms ago");
            return;
        }

        Bundle bundle = new Bundle();
        // This extra is the marker for the JobScheduler path. The GCM path also carries the marker
        // in the task tag.
        bundle.putBoolean(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE, true);

        // The GCM task is the fallback when no JobScheduler API can be used.
        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            senseJobScheduler.scheduleSingleJob(ConfigDownloadJobService.class, bundle, true, false);
        } else {
            senseJobScheduler.scheduleSingleGcmTask(ConfigDownloadGcmService.class,
                    ConfigDownloadGcmService.TAG + LOG_DEVICE_INFO_AND_CHECK_SDK_STATE, bundle, true, false);
        }
    }
}
