package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.ErrorEventData;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.errors.ErrorSettings;
import com.talvato.android.quinoa.lib.errors.ErrorType;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * The {@link Tracer} class writes debug information to the Android log and records errors.
 */
public class Tracer {

    private final String sourceClass;
    /**
     * This is static, so setEnabled switches Android logging for every Tracer at once. It is false
     * until set.
     */
    private static boolean isEnabled;

    public Tracer(final String className) {
        sourceClass = className;
    }

    /**
     * Renders the full stack trace into a string for the log.
     */
    private String getExceptionString(Throwable t) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(stream);
        t.printStackTrace(printStream);
        printStream.flush();
        return stream.toString();
    }

    /**
     * Writing to the Android log depends on isEnabled, but recording does not. An error is
     * recorded whenever a context is stored and the configured error level accepts this type.
     */
    private void reportError(Throwable t, ErrorType errorType) {
        if (isEnabled) {
            String message = getExceptionString(t);
            Log.e(sourceClass, message);
        }
        Context context = Sense360Internal.getApplicationContext();
        if (context != null) {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            ErrorSettings errorSettings = new ErrorSettings(new ConfigFileReader());
            boolean shouldSaveError = errorSettings.getLevel(quinoaContext).isValid(errorType);

            if (shouldSaveError) {
                ErrorManager errorManager = new ErrorManager(quinoaContext);
                ErrorEvent error = errorManager.recordError(t, errorType);

                GeneralEventLogger.INSTANCE.log(new ErrorEventData(new Date(), error), false);
            }
        }
    }

    public static void setEnabled(boolean testEnabled) {
        isEnabled = testEnabled;
    }

    /**
     * This type of errors is thrown when an unexpected behaviour occurs
     */
    public void traceError(Exception t) {
        reportError(t, ErrorType.ERROR);
    }

    /**
     * This type of errors is thrown when an unexpected behaviour occurs
     */
    public void traceFatal(Throwable t) {
        reportError(t, ErrorType.FATAL);
    }

    /**
     * This method traces debugging messages that are meant for production. They should contain
     * information useful when debugging issues in the field (i.e. visit or survey related messages)
     *
     * @param message the message to be traced
     */
    public void traceProductionDebugLog(String message) {
        // Always written, whether or not isEnabled is set.
        Log.i(sourceClass, message);
    }

    public void trace(String message) {
        // verbose tracing is a no-op
    }

    public void traceWarning(String message) {
        if (isEnabled) {
            Log.w(sourceClass, message);
        }
    }

    /**
     * This Error overload logs even while tracing is disabled, unlike the Exception overload
     * below.
     */
    public void traceWarning(String warningMessage, Error e) {
        String message = warningMessage + "\n\nError:\n" + getExceptionString(e);
        Log.w(sourceClass, message);
    }

    /**
     * Warnings only go to the Android log. They are never recorded through ErrorManager.
     */
    public void traceWarning(String warningMessage, Exception e) {
        if (isEnabled) {
            String message = warningMessage + "\n\nException:\n" + getExceptionString(e);
            Log.w(sourceClass, message);
        }
    }
}
