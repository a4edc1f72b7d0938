/*
 * Gson-mapped body of the config download reply, read from the keys "config", "notification" and
 * "is_sdk_active". Gson fills the private fields by reflection, and any key missing from the reply
 * leaves its field null. Equality and hashing cover the config and the notification only.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

class ConfigDownloadResponse {
    @SerializedName("config")
    private SensorConfigDownloadResponse sensorConfigDownloadResponse;

    @SerializedName("notification")
    private QuinoaNotification notification;

    /**
     * The field is a boxed Boolean, so a reply without the key leaves it null, which is distinct
     * from false; callers must handle all three states.
     */
    @SerializedName("is_sdk_active")
    private Boolean isSdkActive;

    public SensorConfigDownloadResponse getSensorConfigDownloadResponse() {
        return sensorConfigDownloadResponse;
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // instanceof accepts subclasses too, unlike the exact class check in
        // ConfigDownloadRequest.
        if (!(obj instanceof ConfigDownloadResponse))
            return false;
        ConfigDownloadResponse other = (ConfigDownloadResponse) obj;

        // isSdkActive is not taken into account
        if (this.sensorConfigDownloadResponse != null ? !this.sensorConfigDownloadResponse.equals(other.sensorConfigDownloadResponse) : other.sensorConfigDownloadResponse != null)
            return false;
        return this.notification != null ? this.notification.equals(other.notification) : other.notification == null;
    }

    @Override
    public int hashCode() {
        // The hash leaves out isSdkActive to stay consistent with equals, so two responses that
        // differ only in that flag are equal and hash alike.
        int result = sensorConfigDownloadResponse != null ? sensorConfigDownloadResponse.hashCode() : 0;
        result = 31 * result + (notification != null ? notification.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConfigDownloadResponse{" +
                "sensorConfigDownloadResponse=" + sensorConfigDownloadResponse +
                ", notification=" + notification +
                ", isSdkActive=" + isSdkActive +
                '}';
    }
}
