package com.talvato.android.quinoa.lib.notifications.external;

/**
 *  Exception that signifies the notification preferences are not valid
 */
public class InvalidNotificationPrefsException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidNotificationPrefsException(String message) {
        super(message);
    }
}
