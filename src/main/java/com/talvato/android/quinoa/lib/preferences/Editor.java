/*
 * Buffers preference writes in a ContentValues and sends them to MultiProcessPreferencesProvider,
 * which applies them to the named SharedPreferences file in the provider's process. Each put
 * stores a typed value under its key. remove stores null, which the provider's insert turns into a
 * removal. clear() is not buffered: it issues a delete on the provider URI at once. apply() and
 * commit() send the whole buffer as one insert. An IllegalArgumentException from the resolver is
 * rethrown as IllegalStateException, asking whether the provider is declared in the manifest.
 */
package com.talvato.android.quinoa.lib.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class Editor implements SharedPreferences.Editor
{
    /**
     * Keyed by preference key, so a later put or remove for the same key replaces the earlier one
     * and only the last write per key is sent.
     */
    private ContentValues values = new ContentValues();
    /**
     * Set only after a clear() whose delete did not throw; it lets apply() skip an empty insert
     * after a clear.
     */
    private boolean wasClearCalled;
    private Context context;
    private String name;

    Editor(Context context, String name)
    {
        this.context = context;
        this.name = name;
    }

    @Override
    public Editor putString(String key, String value)
    {
        values.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values)
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public Editor putInt(String key, int value)
    {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putLong(String key, long value)
    {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putFloat(String key, float value)
    {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putBoolean(String key, boolean value)
    {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor remove(String key)
    {
        // The provider's insert maps a null value to editor.remove(key).
        values.putNull(key);
        return this;
    }

    @Override
    public Editor clear()
    {
        try
        {
            // The provider's delete reads only the first path segment, the file name; the "key"
            // and "type" segments just fill the three-segment URI pattern the matcher requires.
            context.getContentResolver().delete(MultiProcessPreferencesProvider.getContentUri(context, name, "key", "type"), null, null);
            wasClearCalled = true;
        }
        catch (IllegalArgumentException exception)
        {
            notifyContentProviderNotInManifest();
        }
        return this;
    }

    @Override
    public boolean commit()
    {
        // Returns true whenever apply() returns without throwing.
        apply();
        return true;
    }

    @Override
    public void apply()
    {
        // After a successful clear(), apply() sends the buffered puts and removes only when there
        // are any.
        if (!wasClearCalled || values.size() > 0)
        {
            try
            {
                // Example: putInt("a", 1) then remove("b") sends {a=1, b=null}, and the provider
                // puts a and removes b in one editor.
                context.getContentResolver().insert(MultiProcessPreferencesProvider.getContentUri(context, name, "key", "type"), values);
            }
            catch (IllegalArgumentException exception)
            {
                notifyContentProviderNotInManifest();
            }
        }
    }

    /**
     * Returns the buffer itself, so changes made through it reach the next apply().
     */
    ContentValues getContentValues()
    {
        return values;
    }

    private void notifyContentProviderNotInManifest()
    {
        String error = "Unknown authority " + MultiProcessPreferencesProvider.authority + "\n" +
                "Have you properly added " + MultiProcessPreferencesProvider.class.getName() + " in your AndroidManifest.xml?";
        throw new IllegalStateException(error);
    }
}
