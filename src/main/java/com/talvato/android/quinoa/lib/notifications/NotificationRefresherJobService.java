/*
 * JobScheduler service that does the same notification refresh as the GCM task service. doWork
 * builds a fresh NotificationRefresherTask, runs doJob once and finishes the job. The dependency
 * wiring matches NotificationRefresherGcmService exactly. rescheduleSelf hands the next run to the
 * periodic service scheduler.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;
import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

public class NotificationRefresherJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters jobParameters) {
        getNotificationRefresherTask().doJob();
        // Passing false tells JobScheduler not to retry, since doJob has already run to the end
        // inside doWork.
        jobFinished(jobParameters, false);
    }

    /**
     * Package-private so tests can substitute the task. It builds a new graph on every call, with
     * one validator, one NotificationManager and ConfigProvider.INSTANCE shared among the parts.
     */
    NotificationRefresherTask getNotificationRefresherTask() {
        QuinoaContext quinoaContext = getQuinoaContext();

        TimeHelper timeHelper = new TimeHelper();
        SdkManager sdkManager = new SdkManager(quinoaContext);
        QuinoaNotificationValidator quinoaNotificationValidator = new QuinoaNotificationValidator();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, quinoaNotificationValidator);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        QuinoaNotificationEventsManager quinoaNotificationEventsManager = new QuinoaNotificationEventsManager(quinoaContext);

        return new NotificationRefresherTask(timeHelper, sdkManager,
                quinoaNotificationManager, ConfigProvider.INSTANCE, quinoaNotificationValidator, notificationSender,
                notificationRefresherController, quinoaNotificationEventsManager);
    }

    @Override
    protected boolean stopWork(JobParameters jobParameters) {
        // Returning false means JobScheduler does not reschedule the job if the system stops it.
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters jobParameters) {
        createPeriodicServiceScheduler().scheduleNotificationRefresher();
    }

}
