/*
 * Holds the id of a clicked notification, with equality and hash based only on that id, which may
 * be null.
 */
package com.talvato.android.quinoa.lib.notifications.external;

/**
 * Class that encapsulates the data about a notification that a user clicked
 */
public class NotificationClickData {

    private final String notificationId;

    public NotificationClickData(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    @Override
    public String toString() {
        return "NotificationClickData{" +
                "notificationId='" + notificationId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // instanceof also accepts subclasses and rejects null.
        if (!(o instanceof NotificationClickData)) {
            return false;
        }

        NotificationClickData that = (NotificationClickData) o;

        return notificationId != null
               ? notificationId.equals(that.notificationId)
               : that.notificationId == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps it consistent with equals, where two null ids are
        // equal.
        return notificationId != null ? notificationId.hashCode() : 0;
    }
}
