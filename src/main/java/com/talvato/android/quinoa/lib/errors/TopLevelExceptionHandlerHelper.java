package com.talvato.android.quinoa.lib.errors;

import android.util.Log;

import com.talvato.android.quinoa.lib.Tracer;

/**
 * Installs, once per process, a default uncaught-exception handler that records the throwable as
 * a FATAL error and then hands it to the handler that was installed before, so the process still
 * ends as it would have.
 */
public final class TopLevelExceptionHandlerHelper
{
    private static final String TAG = TopLevelExceptionHandlerHelper.class.getSimpleName();
    private static final Tracer TRACER = new Tracer(TAG);

    /**
     * Read and set only inside the synchronized method below.
     */
    private static boolean created;

    private TopLevelExceptionHandlerHelper()
    {
    }

    /**
     * Called on every SDK entry point; only the first call installs the handler.
     */
    public static synchronized void createTopLevelExceptionHandler()
    {
        if (created)
        {
            return;
        }
        created = true;

        // Captured before replacing, so the new handler can pass the throwable on; it may be null.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable)
            {
                // Throwable is caught, so even an Error while recording still lets the original
                // reach the previous handler.
                try
                {
                    TRACER.traceFatal(throwable);
                }
                catch (Throwable recordingFailure)
                {
                    // The original throwable is still passed on below.
                    Log.w(TAG, "Could not record uncaught throwable", recordingFailure);
                }
                // With no previous handler, nothing more happens here after recording.
                if (previousHandler != null)
                {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
