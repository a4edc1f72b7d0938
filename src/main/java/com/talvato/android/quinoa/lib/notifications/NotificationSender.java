/*
 * Turns a QuinoaNotification into a system notification and posts it under the fixed
 * NOTIFICATION_ID, so each send replaces the previous one and clearNotification removes it. send
 * picks the channel. Before O it uses the default channel. From O on it uses the app's channel
 * from NotificationPrefsManager if that channel exists, and otherwise falls back to a default
 * channel that it creates when needed. Tapping or dismissing the notification fires one-shot
 * broadcasts to ClickNotificationReceiver or CancelNotificationReceiver that carry the
 * notification id. The class also reports whether any notification other than the data-collection
 * one is showing.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

public class NotificationSender {
    @VisibleForTesting
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    @VisibleForTesting
    static final String EXTRA_SURVEY_URL = "extra_survey_url";
    @VisibleForTesting
    static final String EXTRA_REDIRECT_HANDLER = "extra_redirect_handler";
    @VisibleForTesting
    static final String SENSE360_REDIRECT_HANDLER = "sense360";
    @VisibleForTesting
    static final String APP_REDIRECT_HANDLER = "app";
    /**
     * Used on every version. On O and later it is created as a channel with IMPORTANCE_DEFAULT
     * when the app has not supplied a usable channel.
     */
    @VisibleForTesting
    static final String DEFAULT_CHANNEL_ID = "com.talvato.android.quinoa.notification_channel";
    @VisibleForTesting
    static final String DEFAULT_CHANNEL_NAME = "Survey Opportunities";
    /**
     * One id for every notification this class posts, so at most one of them is shown at a time.
     */
    @VisibleForTesting
    static final int NOTIFICATION_ID = 999;

    private static final Tracer TRACER = new Tracer(NotificationSender.class.getSimpleName());

    private QuinoaContext quinoaContext;
    private ConfigProvider configProvider;
    private NotificationManager notificationManager;
    private NotificationPrefsManager notificationPrefsManager;
    private NotificationChannelCreator notificationChannelCreator;

    public NotificationSender(@NonNull QuinoaContext quinoaContext, @NonNull ConfigProvider configProvider,
                              @NonNull NotificationManager notificationManager,
                              @NonNull NotificationPrefsManager notificationPrefsManager,
                              @NonNull NotificationChannelCreator notificationChannelCreator) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
        this.notificationManager = notificationManager;
        this.notificationPrefsManager = notificationPrefsManager;
        this.notificationChannelCreator = notificationChannelCreator;
    }

    /**
     * Fired when the user dismisses the notification. FLAG_ONE_SHOT lets the PendingIntent be sent
     * only once, and FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
     * with this notification's id.
     */
    private PendingIntent buildCancelIntent(Context context, QuinoaNotification quinoaNotification) {
        Intent cancelIntent = new Intent(context, CancelNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId());

        return PendingIntent.getBroadcast(context, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Fired on tap, and carries this notification's id, survey URL and redirect handler as read
     * when the notification is built.
     */
    private PendingIntent buildClickIntent(Context context, QuinoaNotification quinoaNotification) {
        Intent clickIntent = new Intent(context, ClickNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId())
                .putExtra(EXTRA_SURVEY_URL, quinoaNotification.getUrl())
                .putExtra(EXTRA_REDIRECT_HANDLER, quinoaNotification.getRedirectHandler());

        return PendingIntent.getBroadcast(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    private Notification buildNotification(@NonNull QuinoaNotification quinoaNotification,
                                           @NonNull String channelId) {
        final NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();
        builder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        builder.setTicker(quinoaNotification.getTicker());
        builder.setContentTitle(quinoaNotification.getTitle());
        builder.setContentText(quinoaNotification.getText());
        builder.setAutoCancel(true);
        // Sound, vibration and lights come from config through getNotificationDefaults rather than
        // from DEFAULT_ALL.
        builder.setDefaults(getNotificationDefaults());
        // NotificationCompat ignores the channel id before O.
        builder.setChannelId(channelId);
        Context context = quinoaContext.getContext();
        builder.setContentIntent(buildClickIntent(context, quinoaNotification));
        builder.setDeleteIntent(buildCancelIntent(context, quinoaNotification));
        return builder.build();
    }


    public void clearNotification() {
        NotificationManager notifyManager = getNotificationManager();
        notifyManager.cancel(NOTIFICATION_ID);
    }


    @VisibleForTesting
    int getNotificationDefaults() {
        // The alertTypeStr config value, which is empty when unset, is mapped by name through
        // NotificationAlertType to a Notification defaults bit mask.
        String notificationAlertType = configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "alertTypeStr", "");
        return NotificationAlertType.fromName(notificationAlertType).getDefaults();
    }

    @VisibleForTesting
    NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public boolean isShowingANotification() {
        NotificationManager notificationManager = getNotificationManager();

        // getActiveNotifications lists only the notifications this app has posted that are still
        // showing.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        int activeNotifications = 0;

        // Notifications with id 888125 are not counted
        for (StatusBarNotification statusBarNotification :  notifications) {
            if (statusBarNotification.getId() != DataCollectionVerification.NOTIFICATION_ID) {
                activeNotifications++;
            }
        }

        // Example: if only the data-collection notification is showing, the count is 0 and the
        // result false; with one survey notification added, the count is 1 and the result true.
        return activeNotifications > 0;
    }

    void send(@NonNull QuinoaNotification quinoaNotification) {
        String channelId = DEFAULT_CHANNEL_ID;

        // Before O there are no channels, so channelId stays the default and no prefs are read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationPrefs notificationPrefs = notificationPrefsManager.getNotificationPrefs();

            // With no saved prefs, the default channel is created if needed before anything is
            // posted to it.
            if (NotificationPrefs.INVALID_NOTIFICATION_PREFS.equals(notificationPrefs)) {
                notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            } else {
                // A saved channel id is looked up at send time, because the channel may have been
                // deleted since the prefs were saved.
                NotificationChannel notificationChannel = getNotificationManager().getNotificationChannel(notificationPrefs.getChannelId());
                if (notificationChannel != null) {
                    channelId = notificationPrefs.getChannelId();
                } else {
                    // The error is traced, and posting goes on to the default channel instead of
                    // failing.
                    TRACER.traceError(new Exception("App specified channel does not exist: " + notificationPrefs.getChannelId()));
                    notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                            DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                }
            }
        }

        Notification notification = buildNotification(quinoaNotification, channelId);

        NotificationManager notifyManager = getNotificationManager();
        notifyManager.notify(NOTIFICATION_ID, notification);
    }

}
