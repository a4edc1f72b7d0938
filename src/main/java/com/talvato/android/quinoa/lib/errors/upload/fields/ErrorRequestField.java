/*
 * Wraps an ErrorContextField so that it is written under a "context" key inside the payload's
 * request part. equals, hashCode and toString all delegate to that one field, and a null context
 * compares equal only to another null context.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;

public class ErrorRequestField
{
    @SerializedName("context")
    private final ErrorContextField errorContextField;

    public ErrorRequestField(final ErrorContextField errorContextField)
    {
        this.errorContextField = errorContextField;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ErrorRequestField))
        {
            return false;
        }

        final ErrorRequestField that = (ErrorRequestField) o;

        return errorContextField != null ? errorContextField.equals(that.errorContextField)
                : that.errorContextField == null;
    }

    @Override
    public int hashCode()
    {
        return errorContextField != null ? errorContextField.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "ErrorRequestField{" +
                "errorContextField=" + errorContextField +
                '}';
    }
}
