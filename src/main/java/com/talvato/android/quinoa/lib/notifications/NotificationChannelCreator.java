/*
 * Creates a notification channel on Android O and later unless one with the given id already
 * exists; on older versions every call does nothing.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.talvato.android.quinoa.lib.Tracer;

/**
 * Utility class to group/encapsulate NotificationChannel creation
 * for testing purposes
 */
public class NotificationChannelCreator {
    private static final Tracer TRACER = new Tracer("NotificationChannelCreator");

    private NotificationManager notificationManager;

    public NotificationChannelCreator(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void createChannelIfNotCreatedAndOnAtLeastOreo(final String id, final String name, final int importance) {
        // Channels exist only from API 26, so getNotificationChannel and NotificationChannel must
        // not be reached on earlier releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = notificationManager.getNotificationChannel(id);
            // Looking the id up first leaves an existing channel, and any user changes to it,
            // untouched; it only traces that the channel exists.
            if (channel == null) {
                final NotificationChannel newChannel = new NotificationChannel(id, name, importance);
                TRACER.trace("Creating notification channel id=" + id + "name=" + name);
                notificationManager.createNotificationChannel(newChannel);
            } else {
                TRACER.trace("Notification channel id=" + id + " already exists. Not creating.");
            }
        }
    }
}
