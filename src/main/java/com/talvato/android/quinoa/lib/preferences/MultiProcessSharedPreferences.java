/*
 * SharedPreferences implementation that reads values through MultiProcessPreferencesProvider, not
 * from an in-process file, so every caller sees the provider process's copy. Each getter builds a
 * name/key/type URI, queries it, and converts the single column of the first row with a typed
 * helper. The helper returns the default when the cursor is null or has no rows, and closes the
 * cursor. Writes go through a new Editor from each edit() call. getAll, string sets and change
 * listeners throw UnsupportedOperationException.
 */
package com.talvato.android.quinoa.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

public class MultiProcessSharedPreferences implements SharedPreferences
{
    private Context context;
    /**
     * Selects the SharedPreferences file in the provider's process; it is the first URI segment.
     */
    private String name;

    public MultiProcessSharedPreferences(Context context, String name)
    {
        this.context = context;
        this.name = name;
    }

    @Override
    public Map<String, ?> getAll()
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public String getString(String key, String defaultValue)
    {
        return getStringValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "string")), defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues)
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public int getInt(String key, int defaultValue)
    {
        // The type segment must match the provider's strings exactly: "integer", not "int".
        return getIntValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "integer")), defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        return getLongValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "long")), defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue)
    {
        return getFloatValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "float")), defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue)
    {
        // The provider sends booleans as 1 or 0; getBooleanValue maps them back.
        return getBooleanValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "boolean")), defaultValue);
    }

    @Override
    public boolean contains(String key)
    {
        // The provider returns a row only when the key exists, so false here covers a missing key.
        return getBooleanValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "optional")), false);
    }

    @Override
    public SharedPreferences.Editor edit()
    {
        // Fully qualified because, inside a class that implements SharedPreferences, the simple
        // name Editor resolves to the inherited nested SharedPreferences.Editor interface.
        return new com.talvato.android.quinoa.lib.preferences.Editor(context, name);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    private Cursor queryUri(Uri uri)
    {
        try
        {
            // Projection, selection and sort order are passed as null; the provider reads
            // everything from the URI.
            return context.getContentResolver().query(uri, null, null, null, null);
        }
        catch (IllegalArgumentException exception)
        {
            String error = "Unknown authority " + MultiProcessPreferencesProvider.authority + "\n" +
                    "Have you properly added " + MultiProcessPreferencesProvider.class.getName() + " in your AndroidManifest.xml?";
            throw new IllegalStateException(error);
        }
    }

    /**
     * A null cursor is returned without closing; otherwise the cursor is closed on both the row
     * and no-row paths.
     */
    private String getStringValue(Cursor cursor, String defaultValue)
    {
        if (cursor == null)
        {
            return defaultValue;
        }
        String value = defaultValue;
        if (cursor.moveToFirst())
        {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    private int getIntValue(Cursor cursor, int defaultValue)
    {
        if (cursor == null)
        {
            return defaultValue;
        }
        int value = defaultValue;
        if (cursor.moveToFirst())
        {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    private long getLongValue(Cursor cursor, long defaultValue)
    {
        if (cursor == null)
        {
            return defaultValue;
        }
        long value = defaultValue;
        if (cursor.moveToFirst())
        {
            value = cursor.getLong(0);
        }
        cursor.close();
        return value;
    }

    private float getFloatValue(Cursor cursor, float defaultValue)
    {
        if (cursor == null)
        {
            return defaultValue;
        }
        float value = defaultValue;
        if (cursor.moveToFirst())
        {
            value = cursor.getFloat(0);
        }
        cursor.close();
        return value;
    }

    private boolean getBooleanValue(Cursor cursor, boolean defaultValue)
    {
        if (cursor == null)
        {
            return defaultValue;
        }
        boolean value = defaultValue;
        if (cursor.moveToFirst())
        {
            // Any positive stored int counts as true; the provider writes 1 or 0.
            value = cursor.getInt(0) > 0;
        }
        cursor.close();
        return value;
    }
}
