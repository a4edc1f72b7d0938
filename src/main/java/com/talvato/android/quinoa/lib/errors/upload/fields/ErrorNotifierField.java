/*
 * Names the reporting library in each payload with name, version and url strings under matching
 * JSON keys. ErrorUploader uses the shared STANDARD instance for every payload, which works
 * because the fields are final Strings that never change.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;

public class ErrorNotifierField
{
    public final static ErrorNotifierField STANDARD = new ErrorNotifierField("AcmeNotifier", "1.0.0", "http://www.acme.example");

    @SerializedName("name")
    private final String name;
    @SerializedName("version")
    private final String version;
    @SerializedName("url")
    private final String url;

    public ErrorNotifierField(final String name, final String version, final String url)
    {
        this.name = name;
        this.version = version;
        this.url = url;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // instanceof also rejects null, and lets an instance of a subclass compare equal to a
        // plain ErrorNotifierField.
        if (!(o instanceof ErrorNotifierField))
        {
            return false;
        }

        final ErrorNotifierField that = (ErrorNotifierField) o;

        if (name != null ? !name.equals(that.name) : that.name != null)
        {
            return false;
        }
        if (version != null ? !version.equals(that.version) : that.version != null)
        {
            return false;
        }
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields in the same order equals checks them; with all three null the hash
        // is 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorNotifierField{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
