package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.i_2;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Static-only helper. The private constructor keeps it from being instantiated.
 */
public final class NotificationHelper {

    private NotificationHelper() {
        // NOOP
    }

    /**
     * Same as the full overload with a null intent, so no click intent is attached.
     */
    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title,
                                        String content, boolean indeterminate, String channelId) {
        showNotification(quinoaContext, notificationId, title, content, indeterminate, null, channelId);
    }

    /**
     * NotificationManager.notify replaces any notification already showing with the same
     * notificationId instead of adding a second one.
     */
    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title,
                                        String content, boolean indeterminate, PendingIntent intent, String channelId) {
        final i_2.d_2 builder = quinoaContext.createNotificationBuilder();
        builder.e(quinoaContext.getApplicationInfo().icon);
        builder.b(title);
        // Cast selects the content text overload rather than the channel id one
        builder.a((CharSequence) content);
        builder.a(true);
        builder.b(Notification.DEFAULT_ALL);
        if (indeterminate) {
            builder.a(0, 0, true);
        }
        if(intent != null) {
            builder.a(intent);
        }
        builder.d(1);
        builder.a(channelId);
        final NotificationManager notifyManager = (NotificationManager) quinoaContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(notificationId, builder.a());
    }

}
