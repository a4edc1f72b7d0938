/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.talvato.android.quinoa.lib.testing;

public class GooglePlayServicesNotAvailableException extends RuntimeException
{

    public GooglePlayServicesNotAvailableException(String message)
    {
        super(message);
    }

}
