package com.talvato.android.quinoa.lib.notifications.external;

/**
 * Exception that signifies the notification field data is not valid
 */
public class InvalidNotificationDataException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidNotificationDataException(String message) {
        super(message);
    }
}
