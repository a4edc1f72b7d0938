/*
 * Holds the outcome of a configuration download: its status, the sensor settings when any were
 * obtained, and an SDK-active flag that may be absent. The shorter constructors set the missing
 * parts to null.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Holds the information about the configuration including the sensor settings and download status
 */
public class ConfigSettingsStatusResult {

    /**
     * The explicit serialized names fix the JSON keys that Gson uses to write and read this
     * object, whatever the Java fields are called.
     */
    @SerializedName("mSensorConfigSettings")
    private final SensorConfigSettings sensorConfigSettings;
    @SerializedName("mStatus")
    private final ConfigSettingsStatus status;
    /**
     * Boxed so that absence can be represented; null means no value was given.
     */
    @SerializedName("mIsSdkActive")
    private final Boolean isSdkActive;

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status) {
        this(status, null, null);
    }

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status, final SensorConfigSettings sensorConfigSettings) {
        this(status, sensorConfigSettings, null);
    }

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status, final SensorConfigSettings sensorConfigSettings, final Boolean isSdkActive) {
        this.sensorConfigSettings = sensorConfigSettings;
        this.status = status;
        this.isSdkActive = isSdkActive;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigSettingsStatusResult)) {
            return false;
        }

        final ConfigSettingsStatusResult that = (ConfigSettingsStatusResult) o;

        if (status != that.status) {
            return false;
        }
        // Equality and hashCode cover only status and sensor settings. isSdkActive plays no part,
        // so two results that differ only in that flag compare equal.
        return sensorConfigSettings != null ? sensorConfigSettings.equals(that.sensorConfigSettings) : that.sensorConfigSettings == null;

    }

    public SensorConfigSettings getSensorConfigSettings() {
        return sensorConfigSettings;
    }

    public ConfigSettingsStatus getStatus() {
        return status;
    }

    public boolean hasSdkActiveValue() {
        return isSdkActive != null;
    }

    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (sensorConfigSettings != null ? sensorConfigSettings.hashCode() : 0);
        return result;
    }

    /**
     * Precondition: check hasSdkActiveValue first, because unboxing a null flag throws
     * NullPointerException.
     */
    public boolean isSdkActive() {
        return isSdkActive;
    }

    @Override
    public String toString() {
        return "ConfigSettingsStatusResult{"
                + "status=" + status
                + ", sensorConfigSettings=" + sensorConfigSettings
                + ", isSdkActive=" + isSdkActive
                + '}';
    }
}
