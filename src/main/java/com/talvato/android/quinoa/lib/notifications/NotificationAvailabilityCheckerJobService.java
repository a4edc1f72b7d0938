/*
 * JobScheduler counterpart of the GCM checker service. doWork builds the same collaborator graph,
 * runs doJob synchronously and then marks the job finished, while rescheduleSelf hands
 * rescheduling to the periodic scheduler. The task records its last execution time under the GCM
 * service's TAG, so both services share that bookkeeping.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;
import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * Job service to check if a notification is available to send at the
 * current time.
 */
public class NotificationAvailabilityCheckerJobService extends BaseJobService {

    @Override
    protected void doWork(final JobParameters jobParameters) {
        getNotificationAvailabilityCheckerTask().doJob();
        // False tells JobScheduler the job needs no retry; it is called after doJob returns, so
        // the work completes within doWork.
        jobFinished(jobParameters, false);
    }

    @Override
    protected boolean stopWork(final JobParameters jobParameters) {
        // Returning false means an interrupted run is not rescheduled by the system.
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        createPeriodicServiceScheduler().scheduleNotificationAvailabilityChecker();
    }

    /**
     * Builds a new task per call with the same wiring as the GCM service: one validator shared by
     * the manager and the task, and one NotificationManager shared by the channel creator and the
     * sender. Keep both services in step when changing it.
     */
    NotificationAvailabilityCheckerTask getNotificationAvailabilityCheckerTask() {
        QuinoaContext quinoaContext = getQuinoaContext();

        QuinoaNotificationValidator quinoaNotificationValidator = new QuinoaNotificationValidator();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, quinoaNotificationValidator);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
        NotificationRefresherController notificationRefresherController =
                new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        QuinoaNotificationEventsManager notificationEventsManager =
                new QuinoaNotificationEventsManager(quinoaContext);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        return new NotificationAvailabilityCheckerTask(quinoaContext, timeHelper, scheduledServiceManager,
                sdkManager, quinoaNotificationManager, ConfigProvider.INSTANCE,
                quinoaNotificationValidator, notificationSender,
                notificationRefresherController, notificationEventsManager);
    }
}
