package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.text.TextUtils;

/**
 * Holds the addresses of the SDK's backend. Each one is a setting: the system property named
 * below when it is set (so a run can point the SDK at another server), otherwise the SDK's string
 * resource. Both are read on every call.
 */
public final class QuinoaSettingsManager {

    /**
     * Names of the system properties that take precedence over the string resources.
     */
    static final String CONFIGURATION_ENDPOINT_PROPERTY = "quinoa.configurationEndpoint";
    static final String NOTIFICATION_EVENT_UPLOAD_ENDPOINT_PROPERTY = "quinoa.notificationEventUploadEndpoint";
    static final String EVENT_UPLOAD_ENDPOINT_PROPERTY = "quinoa.eventUploadEndpoint";

    /**
     * Holds no state, so one instance is created up front.
     */
    private static final QuinoaSettingsManager INSTANCE = new QuinoaSettingsManager();

    private QuinoaSettingsManager() {
    }

    public static QuinoaSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null while no application context is stored (before Sense360Internal.init) and the
     * property is not set.
     */
    private String getSetting(String property, int defaultResourceId) {
        // An unset property gives null, and an empty one counts as unset.
        String value = System.getProperty(property);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        Context context = Sense360Internal.getApplicationContext();
        // The resource is read on every call, so nothing is cached across a stored context change.
        return context != null ? context.getString(defaultResourceId) : null;
    }

    public String getConfigurationEndpoint() {
        return getSetting(CONFIGURATION_ENDPOINT_PROPERTY, R.string.quinoa_configuration_endpoint);
    }

    public String getNotificationEventUploadEndpoint() {
        return getSetting(NOTIFICATION_EVENT_UPLOAD_ENDPOINT_PROPERTY,
                R.string.quinoa_notification_event_upload_endpoint);
    }

    /**
     * The S3-style endpoint that event files are posted to; the bucket is appended as a path.
     */
    public String getEventUploadEndpoint() {
        return getSetting(EVENT_UPLOAD_ENDPOINT_PROPERTY, R.string.quinoa_event_upload_endpoint);
    }
}
