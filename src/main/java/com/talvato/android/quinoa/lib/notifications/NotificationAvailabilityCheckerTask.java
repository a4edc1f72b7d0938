/*
 * Decides whether the stored survey notification should be shown now and, if so, shows it. doJob
 * loads the notification, then runs three gates in order: validity, the SDK's opt-in flag and the
 * system notification permission. Each failing gate saves an event naming the reason and records
 * the last execution time before returning. Past the gates, it checks the configured restricted
 * hours and either skips, or sends the notification, restarts the refresh counter, broadcasts
 * NOTIFICATION_SENT, saves ACTION_SENT and records the execution time.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

import java.util.Calendar;

/**
 * Checks if a notification is available to send at the current time and sends it.
 */
class NotificationAvailabilityCheckerTask {

    private static final Tracer TRACER = new Tracer(NotificationAvailabilityCheckerTask.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;
    private final ScheduledServiceManager scheduledServiceManager;
    private final SdkManager sdkManager;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final ConfigProvider configProvider;
    private final QuinoaNotificationValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final NotificationRefresherController notificationRefresherController;
    private final QuinoaNotificationEventsManager eventsManager;

    /**
     * Hours come from the NOTIFICATION section of the general config, with -1 returned when the
     * key is absent.
     */
    private int getRestrictedTimeHour(ConfigProvider configProvider, String prefKey) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, prefKey, -1);
    }

    /**
     * Same scoping as the receivers' helper: the broadcast is restricted to this app's package
     * when package info is available.
     */
    private void notifyClients(final Intent intent) {
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            intent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(intent);
    }

    /**
     * Reads the app-level notification setting through NotificationManagerCompat; as a non-private
     * instance method it can be replaced in a subclass.
     */
    boolean areNotificationsEnabled(QuinoaContext quinoaContext) {
        return quinoaContext.getNotificationManagerCompat().areNotificationsEnabled();
    }

    private void saveEvent(final String notificationId, final int actionType) {
        // Event time comes from the injected TimeHelper at the moment of saving.
        final QuinoaNotificationEvent event = new QuinoaNotificationEvent(notificationId, actionType, timeHelper.getCurrentTimeInMills());
        eventsManager.saveNotificationEvent(event);
    }

    NotificationAvailabilityCheckerTask(
            final QuinoaContext quinoaContext,
            final TimeHelper timeHelper,
            final ScheduledServiceManager scheduledServiceManager,
            final SdkManager sdkManager,
            final QuinoaNotificationManager quinoaNotificationManager,
            final ConfigProvider configProvider,
            final QuinoaNotificationValidator quinoaNotificationValidator,
            final NotificationSender notificationSender,
            final NotificationRefresherController notificationRefresherController,
            final QuinoaNotificationEventsManager eventsManager) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.scheduledServiceManager = scheduledServiceManager;
        this.sdkManager = sdkManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = eventsManager;
    }

    void doJob() {
        final QuinoaNotification notification = quinoaNotificationManager.loadNotification();
        // Validation runs first, so the opt-out and permission checks only see a notification that
        // passed it.
        if (!quinoaNotificationValidator.isValidToShow(notification)) {
            TRACER.trace("No valid notification found. Skipping execution...");

            saveEvent(notification.getId(), QuinoaNotificationEventType.INVALID_NOTIFICATION.getActionId());
            // Each gate failure records the last execution time under the GCM service's TAG, so a
            // skipped run still counts as a run.
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);

            return;
        }

        if (!sdkManager.canShowSurveyNotifications()) {
            TRACER.trace("Showing survey notifications is disabled. Skipping execution...");

            saveEvent(notification.getId(), QuinoaNotificationEventType.USER_OPTED_OUT.getActionId());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);

            return;
        }

        if (!areNotificationsEnabled(quinoaContext)) {
            TRACER.trace("Permission denied on notifications. Skipping execution...");

            saveEvent(notification.getId(), QuinoaNotificationEventType.PERMISSION_DENIED.getActionId());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);

            return;
        }

        // The device's default time zone sets the current hour that is compared against the
        // window.
        final Calendar now = Calendar.getInstance();
        int restrictedStartTimeHour = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
        int restrictedEndTimeHour = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");
        // Inside the window nothing is saved, neither an event nor the last execution time, unlike
        // the three gate failures above.
        if (timeHelper.isWithinRestrictedTimeWindow(now, restrictedStartTimeHour, restrictedEndTimeHour)) {
            // We don't show a notification as we're inside the restricted time period
            TRACER.trace("Not showing notification since inside of restricted time window");
        } else {
            TRACER.trace("Sending notification");

            // Sending comes first, so the counter reset, broadcast and ACTION_SENT event follow
            // only once send has returned without throwing.
            notificationSender.send(notification);
            notificationRefresherController.restartRefreshCounter();
            notifyClients(new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));
            saveEvent(notification.getId(), QuinoaNotificationEventType.ACTION_SENT.getActionId());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);
        }
    }
}
