/*
 * Runs a configuration download as a Google Play Services GCM network task. runTask reads an
 * optional testing feature from the task extras, switches tracing on only for testing runs, and
 * decides from the task tag whether this run also logs device info. It then builds a fresh
 * ConfigDownloadTask through getConfigDownloadTask and turns its boolean result into a
 * GcmNetworkManager result code. Every collaborator is created anew on each run, and the class
 * keeps no state of its own besides TAG, so initializeTask and destroyTask have nothing to do.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.app.NotificationManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;
import com.talvato.android.quinoa.lib.notifications.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.notifications.NotificationPrefsManager;
import com.talvato.android.quinoa.lib.notifications.NotificationSender;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEventsManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.File;
import java.util.Collections;

/**
 * Downloads the client configuration.
 */
public class ConfigDownloadGcmService extends BaseGcmTaskService {
    /**
     * ConfigDownloadTask uses this name as the key when it saves the last execution time, so
     * renaming the class changes that stored key.
     */
    public static final String TAG = ConfigDownloadGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // not needed for this service
    }

    @Override
    public void destroyTask() {
        // not needed for this service
    }

    @Override
    public int runTask(final TaskParams taskParams) {
        Bundle bundle = taskParams.getExtras();
        // With no extras the run counts as non-testing. With extras, getInt yields 0 when the key
        // is absent, and whatever fromId returns for that id decides whether this is a testing
        // run.
        TestingFeatureType testingFeatureType = (bundle != null) ? TestingFeatureType.fromId(bundle.getInt(Sense360Testing.EXTRA_TESTING_FEATURE)) : null;
        // Tracing is enabled exactly when a testing feature was resolved, and disabled otherwise.
        Tracer.setEnabled(testingFeatureType != null);

        // This is a substring match, so any tag that embeds the constant turns on device-info
        // logging.
        boolean shouldLogDeviceInfo = taskParams.getTag().contains(LogDeviceInfoJobEnqueuer.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE);
        // The same flag is passed both to build the downloader and to doJob, so the two always
        // agree about the kind of run.
        boolean succeeded = getConfigDownloadTask(shouldLogDeviceInfo).doJob(testingFeatureType, shouldLogDeviceInfo);
        // A failed download is reported as RESULT_FAILURE, not RESULT_RESCHEDULE.
        return succeeded ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * Wires the full object graph for one run. isLoggingDeviceInfo reaches only the
     * ConfigDownloader; all other parts are built the same way for every run.
     */
    ConfigDownloadTask getConfigDownloadTask(boolean isLoggingDeviceInfo) {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        final SdkManager sdkManager = new SdkManager(quinoaContext);
        final ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        final GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        // This notification manager is shared by the periodic scheduler and the settings loader.
        // The ConfigDownloader gets its own instance further down.
        final QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());

        // The same job scheduler goes to both the periodic service scheduler and the settings
        // loader.
        final SenseJobScheduler jobScheduler = SenseJobScheduler.buildForPeriodicServices(quinoaContext);
        final PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(
                quinoaContext,
                gcmNetworkManager,
                scheduledServiceManager,
                quinoaNotificationManager,
                jobScheduler);

        // The loader receives this directory together with the file name "sense-config.json" and a
        // ConfigFileWriter.
        final File filesDirectory = new File(quinoaContext.getFilesDirectoryPath());
        QuinoaNotificationValidator quinoaNotificationValidator = new QuinoaNotificationValidator();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationManager androidNotificationManager = quinoaContext.getNotificationManager();
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(androidNotificationManager);
        // The sender reads ConfigProvider.INSTANCE, the same singleton that the loader is given
        // and that ConfigDownloadedReceiver refreshes after the download.
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, androidNotificationManager, notificationPrefsManager, notificationChannelCreator);
        QuinoaNotificationEventsManager quinoaNotificationEventsManager = new QuinoaNotificationEventsManager(quinoaContext);

        // These arguments are positional and must follow the constructor's parameter order
        // exactly.
        final ConfigSettingsLoader configSettingsLoader = new ConfigSettingsLoader(
                new ConfigFileWriter(),
                periodicServiceScheduler,
                quinoaNotificationManager,
                filesDirectory,
                "sense-config.json",
                jobScheduler,
                ConfigProvider.INSTANCE,
                quinoaNotificationValidator,
                notificationSender,
                quinoaContext,
                quinoaNotificationEventsManager,
                timeHelper,
                sdkManager);

        final QuinoaNotificationManager quinoaNotificationManagerForConfigDownloader = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        // The downloader is given an empty list and a separate SdkManager, distinct from the one
        // handed to the loader.
        ConfigDownloader configDownloader = new ConfigDownloader(Collections.emptyList(), quinoaContext, quinoaNotificationManagerForConfigDownloader, new SdkManager(quinoaContext), isLoggingDeviceInfo);
        EventTriggerByIntervalController eventTriggerByIntervalController = new EventTriggerByIntervalController(quinoaContext, timeHelper);

        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        // timeHelper is shared by the scheduled service manager and the interval trigger
        // controller, so both work from the same time source.
        return new ConfigDownloadTask(quinoaContext, scheduledServiceManager, userDataManager, configSettingsLoader, configDownloader, eventTriggerByIntervalController);
    }
}
