/*
 * Checks NotificationPrefs before use and throws InvalidNotificationPrefsException with a reason
 * at the first rule that fails. The rules are checked in order: prefs that are not null, then a
 * channel id that is not null or empty, then, on Android O and later, a channel registered under
 * that id. Returning normally means the prefs passed.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvato.android.quinoa.lib.notifications.external.InvalidNotificationPrefsException;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

public class NotificationPrefsValidator {

    @NonNull
    private NotificationManager notificationManager;

    public NotificationPrefsValidator(@NonNull NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void validate(@Nullable NotificationPrefs notificationPrefs) throws InvalidNotificationPrefsException {
        if (notificationPrefs == null) {
            throw new InvalidNotificationPrefsException("Null NotificationPrefs passed.");
        }

        if (TextUtils.isEmpty(notificationPrefs.getChannelId())) {
            throw new InvalidNotificationPrefsException("channelId in NotificationPrefs is null or empty.");
        }

        // Channels exist only from O (API 26), so on older versions a non-empty id is enough, and
        // the SDK check keeps getNotificationChannel from being called where it does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel(notificationPrefs.getChannelId()) == null) {
            throw new InvalidNotificationPrefsException("Channel with channelId specified in NotificationPrefs does not exist.");
        }
    }
}
