/*
 * Performs one configuration download run for either job service. doJob may record the run time,
 * downloads and applies settings through the ConfigSettingsLoader for the current user, and
 * broadcasts the outcome to ConfigDownloadedReceiver. For non-testing device-info runs it also
 * marks the interval trigger after a success. A testing feature type or the device-info flag
 * changes which of these side effects happen, but the download itself always runs.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ConfigDownloadTask {
    private static final Tracer TRACER = new Tracer(ConfigDownloadTask.class.getSimpleName());

    private final ScheduledServiceManager scheduledServiceManager;
    private final ConfigSettingsLoader configSettingsLoader;
    private final ConfigDownloader configDownloader;
    private final UserDataManager userDataManager;
    private final EventTriggerByIntervalController eventTriggerByIntervalController;
    private final QuinoaContext quinoaContext;

    ConfigDownloadTask(QuinoaContext quinoaContext, ScheduledServiceManager scheduledServiceManager, UserDataManager userDataManager, ConfigSettingsLoader configSettingsLoader, ConfigDownloader configDownloader, EventTriggerByIntervalController eventTriggerByIntervalController) {
        this.scheduledServiceManager = scheduledServiceManager;
        this.userDataManager = userDataManager;
        this.configSettingsLoader = configSettingsLoader;
        this.configDownloader = configDownloader;
        this.eventTriggerByIntervalController = eventTriggerByIntervalController;
        this.quinoaContext = quinoaContext;
    }

    /**
     * Returns the loader's success flag unchanged, after the broadcast and the optional trigger
     * mark have been done.
     */
    public boolean doJob(TestingFeatureType testingFeatureType, boolean isLoggingDeviceInfo) {
        TRACER.trace(isLoggingDeviceInfo ? "Starting Logging Device Info" : "Starting Downloading Config");

        // Only regular scheduled downloads, meaning non-testing runs without device-info logging,
        // save an execution time under the GCM service TAG.
        if (shouldLogExecutionTime(testingFeatureType, isLoggingDeviceInfo)) {
            scheduledServiceManager.saveLastExecutionTime(ConfigDownloadGcmService.TAG);
        }

        // A null feature becomes id 0, the same value that ConfigDownloadRequest treats as no
        // testing feature.
        int testingFeatureId = (testingFeatureType != null) ? testingFeatureType.getId() : 0;

        boolean succeeded = configSettingsLoader.download(userDataManager.getUserId(), testingFeatureId, configDownloader);
        // The broadcast is sent whether the download succeeded or failed.
        notifyDownloadCompleted(testingFeatureType, succeeded);
        // The device-info trigger is marked only for a non-testing, successful device-info run. A
        // failed run leaves it unmarked.
        if (testingFeatureType == null && isLoggingDeviceInfo && succeeded) {
            eventTriggerByIntervalController.setTriggered(LogDeviceInfoJobEnqueuer.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE);
        }
        return succeeded;
    }

    private void notifyDownloadCompleted(TestingFeatureType testingFeatureType, boolean succeeded) {
        Context context = quinoaContext.getContext();
        Intent intent = new Intent(context, ConfigDownloadedReceiver.class);
        intent.putExtra(ConfigDownloadedReceiver.EXTRA_SUCCESS, succeeded);
        if (testingFeatureType != null) {
            // The enum travels as a Serializable extra, and the receiver reads it back with
            // getSerializableExtra.
            intent.putExtra(Sense360Testing.EXTRA_TESTING_FEATURE, testingFeatureType);
        }
        // The intent names ConfigDownloadedReceiver explicitly, so this broadcast goes to that
        // receiver.
        context.sendBroadcast(intent);
    }

    private boolean shouldLogExecutionTime(TestingFeatureType testingFeatureType, boolean isLoggingDeviceInfo) {
        return testingFeatureType == null && !isLoggingDeviceInfo;
    }
}
