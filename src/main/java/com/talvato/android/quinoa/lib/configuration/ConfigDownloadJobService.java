/*
 * Runs the same configuration download as ConfigDownloadGcmService, but as a framework
 * JobScheduler job. doWork reads the testing feature and the device-info flag from the job extras,
 * runs a freshly built ConfigDownloadTask, logs the result, and finishes the job without asking
 * for a retry. getConfigDownloadTask builds the same object graph as the GCM service and differs
 * only in the order of construction. rescheduleSelf re-arms the periodic config download through
 * the scheduler that the base class provides.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.BaseJobService;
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

public class ConfigDownloadJobService extends BaseJobService {

    @Override
    protected boolean stopWork(JobParameters jobParameters) {
        // Always reports false when the job is stopped early.
        return false;
    }

    @Override
    protected void doWork(JobParameters jobParameters) {
        PersistableBundle extras = jobParameters.getExtras();
        // Unlike the GCM service, the extras are used without a null check. getInt yields 0 when
        // the testing key is missing.
        TestingFeatureType testingFeatureType = TestingFeatureType.fromId(extras.getInt(Sense360Testing.EXTRA_TESTING_FEATURE));
        Tracer.setEnabled(testingFeatureType != null);

        // Only the presence of the key matters here; its value is ignored. The GCM service instead
        // looks for the constant inside its task tag.
        boolean shouldLogDeviceInfo = extras.containsKey(LogDeviceInfoJobEnqueuer.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE);
        boolean succeeded = getConfigDownloadTask(shouldLogDeviceInfo).doJob(testingFeatureType, shouldLogDeviceInfo);
        // The result is logged before jobFinished, so it is recorded even though the job then
        // ends.
        logResultRecord(succeeded);
        // wantsReschedule is false, so JobScheduler does not retry a failed run; only the outcome
        // is logged.
        jobFinished(jobParameters, false);
    }

    /**
     * The wiring must stay in step with ConfigDownloadGcmService.getConfigDownloadTask, because
     * both services feed the same ConfigDownloadTask and loader constructors.
     */
    ConfigDownloadTask getConfigDownloadTask(boolean isLoggingDeviceInfo) {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        final SdkManager sdkManager = new SdkManager(quinoaContext);
        final ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        final GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        final QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());

        final SenseJobScheduler jobScheduler = SenseJobScheduler.buildForPeriodicServices(quinoaContext);
        final PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(
                quinoaContext,
                gcmNetworkManager,
                scheduledServiceManager,
                quinoaNotificationManager,
                jobScheduler);

        QuinoaNotificationValidator quinoaNotificationValidator = new QuinoaNotificationValidator();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationManager androidNotificationManager = quinoaContext.getNotificationManager();
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(androidNotificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, androidNotificationManager, notificationPrefsManager, notificationChannelCreator);
        QuinoaNotificationEventsManager quinoaNotificationEventsManager = new QuinoaNotificationEventsManager(quinoaContext);

        final File filesDirectory = new File(quinoaContext.getFilesDirectoryPath());
        // The argument order must match the ConfigSettingsLoader constructor exactly, with the
        // same config file name as the GCM service.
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
        // The ConfigDownloader gets its own notification manager and SdkManager, separate from
        // those handed to the loader.
        ConfigDownloader configDownloader = new ConfigDownloader(Collections.emptyList(), quinoaContext, quinoaNotificationManagerForConfigDownloader, new SdkManager(quinoaContext), isLoggingDeviceInfo);
        EventTriggerByIntervalController eventTriggerByIntervalController = new EventTriggerByIntervalController(quinoaContext, timeHelper);

        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        return new ConfigDownloadTask(quinoaContext, scheduledServiceManager, userDataManager, configSettingsLoader, configDownloader, eventTriggerByIntervalController);
    }

    @Override
    protected void rescheduleSelf(JobParameters jobParameters) {
        // Re-arms the periodic config download through a scheduler obtained from the base class,
        // instead of reusing the parameters of this job.
        createPeriodicServiceScheduler().scheduleConfigDownloading();
    }

}
