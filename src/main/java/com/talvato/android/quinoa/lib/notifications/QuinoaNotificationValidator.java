package com.talvato.android.quinoa.lib.notifications;

import android.text.TextUtils;

/**
 * This utility class is used to validate a Notification, it can be used in combination with
 * the {@link QuinoaNotificationManager} to ensure that a Notification is valid before displaying it to a user.
 */
public class QuinoaNotificationValidator {

    /**
     * Validates if a notification is valid to display to the user and
     * also has an interval set so that it can be scheduled
     *
     * @param quinoaNotification quinoa notification to validate
     * @return true if all notification fields are valid, otherwise false is returned
     */
    public boolean isValid(QuinoaNotification quinoaNotification) {
        // isValidToShow checks for null first, so getInterval is never called on null.
        return isValidToShow(quinoaNotification)
                && quinoaNotification.getInterval() != null;
    }

    /**
     * Validates the contents of the notification in order to display it to the user.
     * Note that this does not check if a notification can be scheduled for the future,
     * for that, use {@link #isValid(QuinoaNotification)} instead
     *
     * @param quinoaNotification quinoa notification to validate
     * @return true if all notification fields are valid, otherwise false is returned
     */
    public boolean isValidToShow(QuinoaNotification quinoaNotification) {
        // All six strings are required, including the redirect handler. One failing field rejects
        // the whole notification.
        return quinoaNotification != null
                && stringIsValid(quinoaNotification.getId())
                && stringIsValid(quinoaNotification.getTitle())
                && stringIsValid(quinoaNotification.getText())
                && stringIsValid(quinoaNotification.getTicker())
                && stringIsValid(quinoaNotification.getUrl())
    && stringIsValid(quinoaNotification.getRedirectHandler());
    }

    /**
     * Take a passed in string and check that it is not null, an empty string or "null"
     *
     * @param stringValue string to check
     * @return true if everything is ok otherwise false if something is wrong
     */
    public boolean stringIsValid(String stringValue) {
        // Rejects null, "" and the literal "null". The match is case sensitive, so "NULL" and
        // whitespace-only values pass.
        return !TextUtils.isEmpty(stringValue) && !"null".equals(stringValue);
    }

}
