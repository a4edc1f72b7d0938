/*
 * Holds one error report as the four top-level parts of the JSON body that ErrorUploader posts:
 * the error, the notifier, the request context and a server part. Gson writes each field under its
 * @SerializedName key, and equals, hashCode and toString let whole payloads be compared and
 * logged.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorNotifierField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorRequestField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorServerField;

public class ErrorPayload
{
    /**
     * Every field is set once in the constructor and may be null; equals and hashCode both treat
     * null as a value of its own.
     */
    @SerializedName("error")
    private final ErrorEvent errorField;
    @SerializedName("notifier")
    private final ErrorNotifierField notifierField;
    @SerializedName("request")
    private final ErrorRequestField requestField;
    @SerializedName("server")
    private final ErrorServerField errorServerField;

    public ErrorPayload(final ErrorEvent errorField, final ErrorNotifierField notifierField,
                        final ErrorRequestField requestField, final ErrorServerField errorServerField)
    {
        this.errorField = errorField;
        this.notifierField = notifierField;
        this.requestField = requestField;
        this.errorServerField = errorServerField;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ErrorPayload))
        {
            return false;
        }

        final ErrorPayload that = (ErrorPayload) o;

        if (notifierField != null ? !notifierField.equals(that.notifierField)
                : that.notifierField != null)
        {
            return false;
        }
        if (errorField != null ? !errorField.equals(that.errorField) : that.errorField != null)
        {
            return false;
        }
        if (requestField != null ? !requestField.equals(that.requestField)
                : that.requestField != null)
        {
            return false;
        }
        // ErrorServerField.equals is true for any two ErrorServerField instances, so this step
        // only tells a null server part from a non-null one.
        return errorServerField != null ? errorServerField.equals(that.errorServerField)
                : that.errorServerField == null;
    }

    @Override
    public int hashCode()
    {
        // Fields are combined in the same order equals checks them, with null counted as 0. With
        // only notifierField set, whose hash is h, the result is h*31*31*31 = 29791h, and int
        // overflow wraps silently.
        int result = notifierField != null ? notifierField.hashCode() : 0;
        result = 31 * result + (errorField != null ? errorField.hashCode() : 0);
        result = 31 * result + (requestField != null ? requestField.hashCode() : 0);
        result = 31 * result + (errorServerField != null ? errorServerField.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorPayload{" +
                "notifierField=" + notifierField +
                ", errorField=" + errorField +
                ", requestField=" + requestField +
                ", errorServerField=" + errorServerField +
                '}';
    }
}
