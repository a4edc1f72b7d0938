/*
 * Pairs a download result with an optional notification, and forwards status, settings and
 * SDK-active queries to that result.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

/**
 * Object to hold both the configuration and Quinoa notification updates
 */
public class ConfigUpdate {

    private final ConfigSettingsStatusResult configSettingsStatusResult;

    private final QuinoaNotification notification;

    /**
     * Builds an update with no notification.
     */
    ConfigUpdate(ConfigSettingsStatusResult configSettingsStatusResult) {
        this(configSettingsStatusResult, null /* notification */);
    }

    ConfigUpdate(ConfigSettingsStatusResult configSettingsStatusResult, QuinoaNotification notification) {
        // The result must be non-null, because each delegating getter dereferences it.
        this.configSettingsStatusResult = configSettingsStatusResult;
        this.notification = notification;
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return configSettingsStatusResult;
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return configSettingsStatusResult.getSensorConfigSettings();
    }

    public ConfigSettingsStatus getStatus() {
        return configSettingsStatusResult.getStatus();
    }

    public boolean hasSdkActiveValue() {
        return configSettingsStatusResult.hasSdkActiveValue();
    }

    public boolean isSdkActive() {
        return configSettingsStatusResult.isSdkActive();
    }

    /**
     * True when the result has no sensor settings, as with a result built from status alone;
     * updateIsValid rejects such updates.
     */
    public boolean loggingDeviceInfoOnly() {
        return getSensorConfigSettings() == null;
    }
}
