package com.talvato.android.quinoa.lib.errors;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the recorded errors as one JSON array in a plain SharedPreferences store until the error
 * upload takes them. Tracer records through this class, so nothing here throws or traces: a
 * failure is only written to the Android log.
 */
public class ErrorManager
{
    private static final String TAG = ErrorManager.class.getSimpleName();

    /**
     * Renaming the store or the key leaves errors stored under the old names unread.
     */
    static final String ERRORS_STORE = "QuinoaErrors";
    static final String ERRORS_KEY = "errors";

    /**
     * Recording and taking are read-modify-write cycles on one key, so they are serialized across
     * instances.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public ErrorManager(final QuinoaContext quinoaContext)
    {
        preferences = quinoaContext.getSharedPreferences(ERRORS_STORE);
    }

    /**
     * An unreadable stored value counts as no errors.
     */
    private Set<ErrorEvent> loadSet()
    {
        try
        {
            // A missing key reads as "[]"; the LinkedHashSet keeps the stored order and drops
            // equal errors.
            final Set<ErrorEvent> errors = GlobalGson.INSTANCE.fromJson(
                    preferences.getString(ERRORS_KEY, "[]"),
                    new TypeToken<LinkedHashSet<ErrorEvent>>() {}.getType());
            // Gson gives null for some inputs, such as an empty string, which is treated as no
            // errors.
            return errors != null ? errors : new LinkedHashSet<ErrorEvent>();
        }
        catch (Exception e)
        {
            Log.w(TAG, "Stored errors are unreadable", e);
            return new LinkedHashSet<>();
        }
    }

    /**
     * The error is returned even when storing it fails. An error equal to one already stored is
     * kept once. The write is synchronous because a FATAL error is recorded just before the
     * process ends.
     */
    public ErrorEvent recordError(final Throwable throwable, final ErrorType errorType)
    {
        // The throwable is turned into an ErrorEvent before taking the lock, so its stack is
        // walked outside it.
        final ErrorEvent error = ErrorEvent.fromThrowable(throwable, errorType);
        synchronized (LOCK)
        {
            try
            {
                final Set<ErrorEvent> errors = loadSet();
                errors.add(error);
                preferences.edit().putString(ERRORS_KEY, GlobalGson.INSTANCE.toJson(errors)).commit();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Could not record " + errorType + " error", e);
            }
        }
        return error;
    }

    /**
     * Returns the stored errors in the order they were first recorded and removes them from the
     * store.
     */
    public ErrorEvent[] getErrorsAndClear()
    {
        synchronized (LOCK)
        {
            final Set<ErrorEvent> errors = loadSet();
            // Reading and removing under one lock means an error recorded meanwhile is neither
            // lost nor returned twice.
            preferences.edit().remove(ERRORS_KEY).commit();
            // An empty store gives an empty array, never null.
            return errors.toArray(new ErrorEvent[0]);
        }
    }

    /**
     * Stores again errors taken with getErrorsAndClear that could not be uploaded, ahead of those
     * recorded since.
     */
    public void restoreErrors(final ErrorEvent[] taken)
    {
        synchronized (LOCK)
        {
            try
            {
                // Taken errors go first; an error both taken and stored again keeps its taken
                // place.
                final Set<ErrorEvent> errors = new LinkedHashSet<>(Arrays.asList(taken));
                errors.addAll(loadSet());
                preferences.edit().putString(ERRORS_KEY, GlobalGson.INSTANCE.toJson(errors)).commit();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Could not restore " + taken.length + " errors", e);
            }
        }
    }
}
