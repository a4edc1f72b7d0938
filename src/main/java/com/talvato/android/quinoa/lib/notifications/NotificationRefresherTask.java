/*
 * Runs one notification refresh. It loads the stored QuinoaNotification and passes it through a
 * chain of gates. Only if all of them pass does it re-post the notification through
 * NotificationSender, raise the refresh counter and record a refreshed event. The gates run in a
 * fixed order: a notification valid to show, SDK permission for survey notifications, a current
 * time outside the configured restricted window, and refreshes left. A failed gate traces its
 * reason and returns with no state changed.
 */
package com.talvato.android.quinoa.lib.notifications;

import androidx.annotation.NonNull;

import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

class NotificationRefresherTask {
    private static final Tracer TRACER = new Tracer(NotificationRefresherTask.class.getSimpleName());

    private final TimeHelper timeHelper;
    private final SdkManager sdkManager;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final ConfigProvider configProvider;
    private final QuinoaNotificationValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final NotificationRefresherController notificationRefresherController;
    private final QuinoaNotificationEventsManager eventsManager;

    NotificationRefresherTask(@NonNull TimeHelper timeHelper, @NonNull SdkManager sdkManager,
                              @NonNull QuinoaNotificationManager quinoaNotificationManager,
                              @NonNull ConfigProvider configProvider,
                              @NonNull QuinoaNotificationValidator quinoaNotificationValidator,
                              @NonNull NotificationSender notificationSender,
                              @NonNull NotificationRefresherController notificationRefresherController,
                              @NonNull QuinoaNotificationEventsManager eventsManager) {
        this.timeHelper = timeHelper;
        this.sdkManager = sdkManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = eventsManager;
    }

    /**
     * Reads an hour from the NOTIFICATION general config. It returns -1 when the key is not
     * configured, and TimeHelper decides what that means for the window.
     */
    private int getRestrictedTimeHour(ConfigProvider configProvider, String key) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, key, -1);
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds from TimeHelper before
     * saving it.
     */
    private void saveEvent(String notificationId, int actionId) {
        QuinoaNotificationEvent quinoaNotificationEvent = new QuinoaNotificationEvent(notificationId,
                actionId, timeHelper.getCurrentTimeInMills());
        eventsManager.saveNotificationEvent(quinoaNotificationEvent);
    }

    void doJob() {
        QuinoaNotification quinoaNotification = quinoaNotificationManager.loadNotification();
        // This gate comes first, so the steps below use quinoaNotification, including its getId at
        // the end, without checking it again.
        if (!quinoaNotificationValidator.isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
            return;
        }

        if (!sdkManager.canShowSurveyNotifications()) {
            TRACER.trace("Refreshing survey notifications is disabled. Skipping execution...");
            return;
        }

        // Calendar.getInstance gives the current time in the device's default time zone, so the
        // window is judged in local hours.
        Calendar calendar = Calendar.getInstance();
        int startTimeHour = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
        int endTimeHour = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");

        if (timeHelper.isWithinRestrictedTimeWindow(calendar, startTimeHour, endTimeHour)) {
            TRACER.trace("Not refreshing notification because current time is within restricted time window...");
            return;
        }

        // This gate comes last, so the counter is read only when a send would otherwise happen.
        if (notificationRefresherController.exhaustedRefreshes()) {
            TRACER.trace("Not refreshing notification because exhausted notification refreshes");
            return;
        }

        TRACER.trace("Sending notification");
        notificationSender.send(quinoaNotification);
        // The counter goes up only after send returns, so a send that throws leaves the counter
        // unchanged and records no event.
        notificationRefresherController.incrementCurrentRefreshes();
        saveEvent(quinoaNotification.getId(), QuinoaNotificationEventType.ACTION_REFRESHED.getActionId());
    }
}
