/*
 * Builds a simple notification from caller-supplied text and posts it at once through the system
 * notification service, under the caller's id and channel. The shorter overload passes no tap
 * intent to the longer one, which does all the work. The channel id is used as given, with no
 * check that the channel exists.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;

public final class NotificationHelper {

    private NotificationHelper() {
        // NOOP
    }

    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title,
                                        String content, boolean indeterminate, String channelId) {
        // A null intent makes the full overload skip setContentIntent, so a tap does nothing
        // beyond auto-cancel.
        showNotification(quinoaContext, notificationId, title, content, indeterminate, null, channelId);
    }

    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title,
                                        String content, boolean indeterminate, PendingIntent intent, String channelId) {
        final NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();
        builder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (indeterminate) {
            // Max 0 and progress 0 with indeterminate true show a moving bar rather than a
            // percentage.
            builder.setProgress(0, 0, true);
        }
        if(intent != null) {
            builder.setContentIntent(intent);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setChannelId(channelId);
        final NotificationManager notifyManager = (NotificationManager) quinoaContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a second one.
        notifyManager.notify(notificationId, builder.build());
    }

}
