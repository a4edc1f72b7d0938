/*
 * GCM task service that builds a fresh NotificationAvailabilityCheckerTask on each run and
 * executes its doJob. The object graph mirrors the one in the job-service variant. A single
 * validator is shared by the notification manager and the task, and the system NotificationManager
 * is shared by the channel creator and the sender. ConfigProvider.INSTANCE goes to the sender, the
 * refresher controller and the task. Its TAG is also the key the task uses to save the last
 * execution time, whichever service ran it.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * Service implementation executed by GCM to check if a notification is available to send at the
 * current time.
 */
public class NotificationAvailabilityCheckerGcmService extends BaseGcmTaskService {

    public static final String TAG = NotificationAvailabilityCheckerGcmService.class.getSimpleName();

    /**
     * Each call constructs every collaborator anew, so the service holds no state between runs.
     */
    NotificationAvailabilityCheckerTask getNotificationAvailabilityCheckerTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        QuinoaNotificationValidator quinoaNotificationValidator = new QuinoaNotificationValidator();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, quinoaNotificationValidator);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
        NotificationRefresherController notificationRefresherController =
                new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        QuinoaNotificationEventsManager notificationEventsManager =
                new QuinoaNotificationEventsManager(quinoaContext);
        return new NotificationAvailabilityCheckerTask(quinoaContext, timeHelper, scheduledServiceManager,
                sdkManager, quinoaNotificationManager, ConfigProvider.INSTANCE,
                quinoaNotificationValidator, notificationSender,
                notificationRefresherController, notificationEventsManager);
    }

    @Override
    public int runTask(final TaskParams taskParams) {
        getNotificationAvailabilityCheckerTask().doJob();
        // Success is reported whether doJob sent a notification or skipped, so GCM does not
        // reschedule the run because of a skipped notification.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Nothing to set up, because the task is built per run in
     * getNotificationAvailabilityCheckerTask.
     */
    @Override
    public void initializeTask(final QuinoaContext quinoaContext) {
        // No operation
    }

    @Override
    public void destroyTask() {
        // No operation
    }
}
