package com.talvato.android.quinoa.lib.notifications;

/**
 * Enumeration for all different notification events, each with its numeric action id
 */
public enum QuinoaNotificationEventType {

    /**
     * The notification was sent to the user
     */
    ACTION_SENT(1),
    /**
     * The user clicked the notification
     */
    ACTION_CLICKED(2),
    /**
     * An existing notification was cancelled
     */
    ACTION_CANCELED(3),
    /**
     * An existing notification was refreshed
     */
    ACTION_REFRESHED(4),
    /**
     * The notification itself was invalid
     */
    INVALID_NOTIFICATION(5),
    /**
     * The user opted out of notifications
     */
    USER_OPTED_OUT(6),
    /**
     * The user denied a permission
     */
    PERMISSION_DENIED(7),
    /**
     * The notification was removed
     */
    REMOVED(8);

    /**
     * This number, not the enum order, is what gets stored as an event's action id. Changing it
     * changes the meaning of events already saved.
     */
    private final int actionId;

    QuinoaNotificationEventType(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }
}
