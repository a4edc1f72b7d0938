/*
 * Stores the app-supplied NotificationPrefs as a JSON string under one key in a multi-process
 * SharedPreferences file, and reads it back for NotificationSender when it chooses a channel. A
 * missing key maps to the INVALID_NOTIFICATION_PREFS sentinel rather than null, so callers compare
 * against that value.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

public class NotificationPrefsManager {
    static final String PREFS_STORE = "NotificationPrefsManager";
    static final String PREFS_KEY = "notification_prefs";

    private SharedPreferences preferences;

    public NotificationPrefsManager(@NonNull QuinoaContext quinoaContext) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(PREFS_STORE);
    }

    @NonNull
    @VisibleForTesting
    NotificationPrefs getNotificationPrefs() {
        String value = preferences.getString(PREFS_KEY, null);
        if (value == null) {
            // Nothing has been saved yet; returning the sentinel keeps the @NonNull contract.
            return NotificationPrefs.INVALID_NOTIFICATION_PREFS;
        } else {
            return GlobalGson.INSTANCE.fromJson(value, NotificationPrefs.class);
        }
    }

    public void saveNotificationPrefs(@NonNull NotificationPrefs notificationPrefs) {
        String serialized = GlobalGson.INSTANCE.toJson(notificationPrefs);
        // apply() writes asynchronously and overwrites any earlier prefs, so only the latest save
        // is kept.
        preferences.edit().putString(PREFS_KEY, serialized).apply();
    }
}
