package com.talvato.android.quinoa.lib.visit.foregroundservice;

import android.app.Activity;

import com.google.gson.annotations.SerializedName;

/**
 * The host app's settings for the travel and arrival foreground service: whether it is used, what
 * its notification says, whether tapping it opens the app, an own notification of the app to show
 * instead, and an own activity for "More Info". Kept as JSON by SdkManager.
 */
public class ForegroundServiceConfig {

    /**
     * No notification id of the app's own was given.
     */
    private static final int NOTIFICATION_ID_NOT_SPECIFIED = -1;

    /**
     * These keys are the JSON names of the stored config. Renaming one leaves values already
     * stored under the old name unread, and they come back as the field's default.
     */
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("open_app_on_click")
    private boolean openAppOnClick;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    /**
     * A config read from JSON without this key holds 0 here, not -1, since Gson skips the
     * constructors of a class without a no-argument one. isNotificationIdSpecified treats 0 as
     * unspecified as well.
     */
    @SerializedName("notification_id")
    private int notificationId;

    @SerializedName("custom_more_info_activity_name")
    private String customMoreInfoActivityName;

    public ForegroundServiceConfig(boolean enabled, boolean openAppOnClick, String title, String message) {
        // The short form stores no app notification and no custom activity: -1 and null.
        this(enabled, openAppOnClick, title, message, NOTIFICATION_ID_NOT_SPECIFIED, null);
    }

    public ForegroundServiceConfig(boolean enabled, boolean openAppOnClick, String title, String message,
                                   int notificationId, String customMoreInfoActivityName) {
        this.enabled = enabled;
        this.openAppOnClick = openAppOnClick;
        this.title = title;
        this.message = message;
        this.notificationId = notificationId;
        this.customMoreInfoActivityName = customMoreInfoActivityName;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean openAppOnClick() {
        return openAppOnClick;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 0 is no id either: a foreground service cannot show a notification with id 0.
     */
    public boolean isNotificationIdSpecified() {
        return notificationId != NOTIFICATION_ID_NOT_SPECIFIED && notificationId != 0;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getCustomMoreInfoActivityName() {
        return customMoreInfoActivityName;
    }

    /**
     * No custom activity (null) is valid, the default page is shown then. A name is valid when it
     * names an Activity class of the app.
     */
    public boolean isCustomMoreInfoActivityValid(String activityName) {
        if (activityName == null) {
            return true;
        }
        try {
            // This checks the name passed in, not the stored field. Class.forName also runs the
            // class's static initialiser; a failing one throws ExceptionInInitializerError, a
            // LinkageError, and the name counts as invalid. Activity itself and subclasses at any
            // depth pass.
            return Activity.class.isAssignableFrom(Class.forName(activityName));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "ForegroundServiceConfig{" +
                "enabled=" + enabled +
                ", openAppOnClick=" + openAppOnClick +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", notificationId=" + notificationId +
                ", customMoreInfoActivityName='" + customMoreInfoActivityName + '\'' +
                '}';
    }
}
