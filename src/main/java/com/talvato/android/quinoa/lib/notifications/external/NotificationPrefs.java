/*
 * Holds notification preferences, here only a channel id that Gson reads and writes under the JSON
 * key channel_id. Equality and hash depend only on that id.
 */
package com.talvato.android.quinoa.lib.notifications.external;

import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object class holding notification preferences such as the notification channel id
 */
public class NotificationPrefs {

    /**
     * Shared sentinel with channel id "invalid"; since equals compares only the channel id, any
     * prefs whose channel id is "invalid" equal it.
     */
    public static final NotificationPrefs INVALID_NOTIFICATION_PREFS = new NotificationPrefs("invalid");

    @SerializedName("channel_id")
    private String channelId;

    public NotificationPrefs() {
        // default constructor for Gson
    }

    public NotificationPrefs(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return "NotificationPrefs{" +
                "channelId='" + channelId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof NotificationPrefs)) {
            return false;
        }

        NotificationPrefs that = (NotificationPrefs) o;

        // Null-safe: two null channel ids are equal, as with instances built by the no-argument
        // constructor when the JSON has no channel_id.
        return channelId != null
               ? channelId.equals(that.channelId)
               : that.channelId == null;
    }

    @Override
    public int hashCode() {
        return channelId != null ? channelId.hashCode() : 0;
    }
}
