package com.talvato.android.quinoa.lib.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

public class MultiProcessPreferencesProvider extends ContentProvider
{
    /**
     * The match code for three-segment URIs; any other URI makes query, insert and delete throw
     * IllegalArgumentException.
     */
    private static final int MATCH_DATA = 65536;

    static UriMatcher matcher;
    private static final String AUTHORITY_SUFFIX = ".provider.quinoapreferences";
    public static String authority;
    public static Uri baseUri;

    public static Uri getContentUri(Context context, String name, String key, String type) {
        if (baseUri == null) {
            init(context);
        }
        return baseUri.buildUpon().appendPath(name).appendPath(key).appendPath(type).build();
    }

    static void init(Context context) {
        authority = context.getPackageName() + AUTHORITY_SUFFIX;
        baseUri = Uri.parse("content://" + authority);
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each "*" matches one segment of any text, so exactly three path segments are accepted.
        matcher.addURI(authority, "*/*/*", MATCH_DATA);
    }

    @Override
    public boolean onCreate() {
        // Skips init when a getContentUri call in this process has already built the matcher.
        if (matcher == null) {
            init(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (matcher.match(uri) != MATCH_DATA)
        {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        String name = uri.getPathSegments().get(0);
        String key = uri.getPathSegments().get(1);
        String type = uri.getPathSegments().get(2);
        // The column is named after the key. When the key is absent the cursor has no rows, and
        // readers fall back to their default.
        MatrixCursor cursor = new MatrixCursor(new String[] {key});

        try
        {
            SharedPreferences prefs = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            if (!prefs.contains(key))
            {
                return cursor;
            }
            MatrixCursor.RowBuilder builder = cursor.newRow();
            if ("string".equals(type))
            {
                builder.add(prefs.getString(key, null));
            }
            else if ("boolean".equals(type))
            {
                // Booleans travel as 1 or 0 because readers convert them with getInt(0) > 0.
                builder.add(prefs.getBoolean(key, false) ? 1 : 0);
            }
            else if ("long".equals(type))
            {
                builder.add(prefs.getLong(key, 0));
            }
            else if ("integer".equals(type))
            {
                builder.add(prefs.getInt(key, 0));
            }
            else if ("float".equals(type))
            {
                builder.add(prefs.getFloat(key, 0));
            }
            else if ("optional".equals(type))
            {
                // This branch runs only when the key exists, because of the early return above, so
                // it always adds 1.
                builder.add(prefs.contains(key) ? 1 : 0);
            }
            else
            {
                // Thrown inside the try but not caught by it, since the catch handles only
                // OutOfMemoryError.
                throw new IllegalArgumentException("Unsupported type " + uri);
            }
        }
        catch (OutOfMemoryError e)
        {
            // Returns the cursor as built so far instead of propagating the error.
            return cursor;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public String getType(Uri uri)
    {
        // Every URI gets the same item MIME type.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        if (matcher.match(uri) != MATCH_DATA)
        {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        String name = uri.getPathSegments().get(0);
        // Only the file-name segment is used; each ContentValues entry carries its own key.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit();

        for (Map.Entry<String, Object> entry : values.valueSet())
        {
            Object value = entry.getValue();
            String key = entry.getKey();

            if (value == null)
            {
                // A null value comes from Editor.remove.
                editor.remove(key);
            }
            else if (value instanceof String)
            {
                editor.putString(key, (String) value);
            }
            else if (value instanceof Boolean)
            {
                editor.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Long)
            {
                editor.putLong(key, (Long) value);
            }
            else if (value instanceof Integer)
            {
                editor.putInt(key, (Integer) value);
            }
            else if (value instanceof Float)
            {
                editor.putFloat(key, (Float) value);
            }
            else
            {
                // Throwing here skips editor.apply(), so none of the batch's earlier entries are
                // written.
                throw new IllegalArgumentException("Unsupported type " + uri);
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // insert returns null, not a row URI.
        editor.apply();
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        if (matcher.match(uri) != MATCH_DATA)
        {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        final String name = uri.getPathSegments().get(0);
        SharedPreferences prefs = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        // Clears the whole file synchronously with commit(); the returned count is always 0.
        prefs.edit().clear().commit();
        return 0;
    }

    @Override
    public void shutdown()
    {
        super.shutdown();
    }
}
