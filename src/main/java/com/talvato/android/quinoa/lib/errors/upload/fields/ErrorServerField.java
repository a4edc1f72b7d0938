package com.talvato.android.quinoa.lib.errors.upload.fields;

/**
 * Has no fields, so Gson writes it as an empty object.
 */
public class ErrorServerField
{

    @Override
    public boolean equals(final Object o)
    {
        // Any two instances compare equal.
        if (!(o instanceof ErrorServerField))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // All instances are equal, so all share one hash.
        return 0;
    }
}
