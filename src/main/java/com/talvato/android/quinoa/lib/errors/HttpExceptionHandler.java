package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

/**
 * Reports a failed HTTP exchange. An IOException (no network, timeout, refused or dropped
 * connection) is to be expected on a device and is only a warning; any other exception is a fault
 * of the request handling and is traced as an error, which records it.
 */
public class HttpExceptionHandler
{
    public void handle(final Tracer tracer, final Exception e)
    {
        // Subclasses such as SocketTimeoutException and UnknownHostException also count as
        // IOException here.
        if (e instanceof IOException)
        {
            tracer.traceWarning("HTTP request failed", e);
        }
        else
        {
            tracer.traceError(e);
        }
    }
}
