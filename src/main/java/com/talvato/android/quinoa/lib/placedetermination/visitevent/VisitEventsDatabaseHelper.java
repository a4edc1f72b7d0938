/*
 * Opens the visit_events SQLite database at schema version 2 through AbstractDatabaseHelper. A new
 * database gets its table from VisitEventsTable.CREATE_SCRIPT, and a version 1 database is
 * migrated with VisitEventsTable's upgrade scripts. getInstance hands callers one shared helper.
 */
package com.talvato.android.quinoa.lib.placedetermination.visitevent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvato.android.quinoa.lib.AbstractDatabaseHelper;
import com.talvato.android.quinoa.lib.Tracer;

public class VisitEventsDatabaseHelper extends AbstractDatabaseHelper
{
    private static final int DATABASE_VERSION = 2;

    private static VisitEventsDatabaseHelper instance;

    public VisitEventsDatabaseHelper(Context context)
    {
        super(context, new Tracer("VisitEventsDatabaseHelper"), "visit_events", DATABASE_VERSION);
    }

    /**
     * Returns the shared VisitEventsDatabaseHelper instance, creating it on first use.
     *
     * @param context The context used to create the database.
     *
     * @return The shared instance.
     */
    public static synchronized VisitEventsDatabaseHelper getInstance(Context context)
    {
        // Synchronized lazy creation: only the first caller's context is used, and contexts passed
        // later are ignored.
        if (instance == null)
        {
            instance = new VisitEventsDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase database)
    {
        database.execSQL(VisitEventsTable.CREATE_SCRIPT);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Only a version 1 database is migrated, with the scripts run in array order; any other
        // old version runs nothing, so raising DATABASE_VERSION needs a new branch here.
        if (oldVersion == 1)
        {
            for (String script : VisitEventsTable.UPDATE_TO_V2_SCRIPTS)
            {
                database.execSQL(script);
            }
        }
    }
}
