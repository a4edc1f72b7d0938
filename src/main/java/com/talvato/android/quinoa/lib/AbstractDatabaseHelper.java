package com.talvato.android.quinoa.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles opening and closing of database connections.
 * Calls to {@link #onCreateDatabase(SQLiteDatabase)} and {@link #onUpgradeDatabase(SQLiteDatabase, int, int)}
 * are wrapped in try-catch to ensure errors do not crash the host app.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_EXT = ".db";
    private Tracer tracer;
    private SQLiteDatabase database;
    private String tableName;

    /**
     * @param context app or service
     * @param tableName name of the table, also used as the database's name
     * @param version schema version
     */
    public AbstractDatabaseHelper(Context context, Tracer tracer, String tableName, int version)
    {
        // The database file is named after the table, so "events" opens "events.db". The null
        // factory means the default cursor factory is used.
        super(context, tableName + DB_EXT, null, version);
        this.tracer = tracer;
        this.tableName = tableName;
    }

    /**
     * Closes the database and sets the instance to null
     */
    public void closeConnection()
    {
        try
        {
            close();
            // Clearing the handle makes later delete, insert, query and update calls trace "db is
            // closed" instead of using a closed connection. It is reached only if close() did not
            // throw.
            database = null;
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    /**
     * Deletes records from the table
     * @param where specify without the 'WHERE' keyword
     * @param whereArgs arguments for the where clause
     * @return number of rows deleted
     */
    public int delete(String where, String[] whereArgs)
    {
        // -1 means the database was not open or the delete threw, which is distinct from 0 rows
        // deleted.
        int result = -1;
        try
        {
            if (database != null)
            {
                result = database.delete(tableName, where, whereArgs);
            }
            else
            {
                tracer.trace("Unable to delete from " + tableName + " because db is closed");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }

        return result;
    }

    /**
     * Inserts an item into the database
     * @param values what to insert
     * @return row id of the inserted item
     */
    public long insert(ContentValues values)
    {
        // -1 is also what SQLiteDatabase.insert returns on failure, so callers check a single
        // failure value.
        long result = -1;
        try
        {
            if (database != null)
            {
                result = database.insert(tableName, null, values);
            }
            else
            {
                tracer.trace("Unable to insert into " + tableName + " because db is closed");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }

        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        try
        {
            // A subclass failure is traced and not rethrown, so SQLiteOpenHelper treats creation
            // as complete and records the new version.
            onCreateDatabase(database);
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        try
        {
            // As with creation, a failed upgrade is swallowed and the version still advances.
            onUpgradeDatabase(database, oldVersion, newVersion);
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    /**
     * Opens the DB for reading, in a safe try-catch
     */
    public boolean openForReading()
    {
        boolean result = false;
        try
        {
            // Only SQLiteException is caught here; other runtime exceptions reach the caller. On
            // failure the field keeps its previous value.
            database = getReadableDatabase();
            result = database.isOpen();
        }
        catch (SQLiteException e)
        {
            tracer.traceError(e);
        }

        return result;
    }

    /**
     * Opens the DB for writing, in a safe try-catch
     */
    public boolean openForWriting()
    {
        boolean result = false;
        try
        {
            database = getWritableDatabase();
            result = database.isOpen();
        }
        catch (SQLiteException e)
        {
            tracer.traceError(e);
        }

        return result;
    }

    /**
     * Queries the database. Note: no transformations are done to the args or result set!
     * @param where specify without the 'WHERE' keyword
     * @param whereArgs arguments for the where clause
     * @param groupBy specify without the 'GROUP BY' keyword. May be null
     * @param sortOrder should include ASC/DESC specifier. May be null
     * @param limit specify without the 'LIMIT' keyword. May be null
     * @return cursor over the result set
     */
    public Cursor query(String where, String[] whereArgs, String groupBy, String sortOrder, String limit)
    {
        // Returns null when the database is closed or the query throws. Callers must null-check
        // the cursor and close it themselves.
        Cursor cursor = null;
        try
        {
            if (database != null)
            {
                cursor = database.query(tableName, null, where, whereArgs, groupBy, null, sortOrder, limit);
            }
            else
            {
                tracer.trace("Unable to query " + tableName + " because db is closed");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }

        return cursor;
    }

    /**
     * Updates items in the database
     * @param values what to update
     * @param where specify without the 'WHERE' keyword
     * @param whereArgs arguments for the where clause
     * @return number of rows affected
     */
    public long update(ContentValues values, String where, String[] whereArgs)
    {
        long result = -1;
        try
        {
            if (database != null)
            {
                // SQLiteDatabase.update returns an int; it is widened to long here, and -1 still
                // means not run or failed.
                result = database.update(tableName, values, where, whereArgs);
            }
            else
            {
                tracer.trace("Unable to update " + tableName + " because db is closed");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }

        return result;
    }

    public abstract void onCreateDatabase(SQLiteDatabase database);

    public abstract void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);
}
