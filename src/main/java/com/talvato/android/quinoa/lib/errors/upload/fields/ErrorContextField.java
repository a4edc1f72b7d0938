/*
 * Carries the device and user context sent in the request part of an error payload: ids, device
 * model, Play services version and Android API level, each under a snake_case JSON key. Instances
 * are immutable value objects compared field by field.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;

public class ErrorContextField
{
    @SerializedName("user_id")
    private final int userId;
    @SerializedName("user_email")
    private final String userEmail;
    @SerializedName("device_type")
    private final String deviceType;
    @SerializedName("gms_version")
    private final int gmsVersion;
    @SerializedName("android_version")
    private final int androidVersion;

    public ErrorContextField(final String userEmail, final int userId, final String deviceType,
                             final int gmsVersion, final int androidVersion)
    {
        this.userEmail = userEmail;
        this.userId = userId;
        this.deviceType = deviceType;
        this.gmsVersion = gmsVersion;
        this.androidVersion = androidVersion;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Unlike the other field classes, this checks the exact class, so a subclass instance
        // never equals a plain ErrorContextField.
        if (o == null || ErrorContextField.class != o.getClass())
        {
            return false;
        }

        final ErrorContextField that = (ErrorContextField) o;

        if (userId != that.userId)
        {
            return false;
        }
        if (gmsVersion != that.gmsVersion)
        {
            return false;
        }
        if (androidVersion != that.androidVersion)
        {
            return false;
        }
        if (userEmail != null ? !userEmail.equals(that.userEmail) : that.userEmail != null)
        {
            return false;
        }
        return deviceType != null ? deviceType.equals(that.deviceType) : that.deviceType == null;
    }

    @Override
    public int hashCode()
    {
        // Int fields enter as they are, and strings enter by hashCode, or 0 for null. With userId
        // 1 and every other field 0 or null, the result is 31^4 = 923521; larger values overflow
        // and wrap silently.
        int result = userId;
        result = 31 * result + (userEmail != null ? userEmail.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + gmsVersion;
        result = 31 * result + androidVersion;
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorContextField{" +
                "userId=" + userId +
                ", userEmail='" + userEmail + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", gmsVersion=" + gmsVersion +
                ", androidVersion=" + androidVersion +
                '}';
    }
}
