/*
 * GcmNetworkManager task service that runs one notification refresh each time it is invoked. Each
 * runTask builds a fresh NotificationRefresherTask, with its whole dependency graph, from the
 * current QuinoaContext, runs doJob and reports success. NotificationRefresherJobService wires the
 * same graph for JobScheduler, so a change to the task's dependencies has to be made in both
 * places.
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

public class NotificationRefresherGcmService extends BaseGcmTaskService {

    public static final String TAG = NotificationRefresherGcmService.class.getSimpleName();

    /**
     * Package-private so tests can replace it. One validator instance is shared by the
     * notification manager and the task, and one NotificationManager is shared by the sender and
     * the channel creator. ConfigProvider.INSTANCE is the config source throughout.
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
    public int runTask(TaskParams taskParams) {
        getNotificationRefresherTask().doJob();
        // Success is reported whether doJob sent a notification or stopped at one of its checks,
        // so a skipped run is not retried.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void destroyTask() {
    }

    /**
     * Nothing to prepare, because every dependency is created inside runTask.
     */
    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
    }

}
