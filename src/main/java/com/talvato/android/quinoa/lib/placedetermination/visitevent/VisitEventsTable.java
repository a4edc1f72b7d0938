package com.talvato.android.quinoa.lib.placedetermination.visitevent;

/**
 * The visit_events table. VisitEventsManager reads rows by column index with all columns
 * selected, so the order of COLUMNS is the order of the table: CREATE_SCRIPT lists them in that
 * order, and version 2 appended the last two.
 */
public final class VisitEventsTable
{
    /**
     * The table name used in CREATE_SCRIPT and in the version 2 scripts.
     */
    static final String TABLE_NAME = "visit_events";

    /**
     * Index 0 is the row id; VisitEventsManager reads 1 to 14.
     */
    static final String[] COLUMNS = {
            "_id",
            "event_id",
            "event_type",
            "event_time",
            "seconds_from_gmt",
            "latitude",
            "longitude",
            "accuracy",
            "type",
            "arrival",
            "departure",
            "correlation_id",
            "detect_type",
            "label",
            "user_note"
    };

    /**
     * The types follow COLUMNS by index. A new column goes at the end of COLUMNS, this script and
     * a new update script, or the index reads shift. AUTOINCREMENT keeps SQLite from reusing the
     * ids of deleted rows.
     */
    static final String CREATE_SCRIPT = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMNS[1] + " TEXT, "
            + COLUMNS[2] + " INTEGER, "
            + COLUMNS[3] + " INTEGER, "
            + COLUMNS[4] + " INTEGER, "
            + COLUMNS[5] + " REAL, "
            + COLUMNS[6] + " REAL, "
            + COLUMNS[7] + " TEXT, "
            + COLUMNS[8] + " TEXT, "
            + COLUMNS[9] + " TEXT, "
            + COLUMNS[10] + " TEXT, "
            + COLUMNS[11] + " TEXT, "
            + COLUMNS[12] + " TEXT, "
            + COLUMNS[13] + " TEXT, "
            + COLUMNS[14] + " TEXT)";

    /**
     * Version 2 added the user's label and note of a visit, at the end of the table.
     */
    static final String[] UPDATE_TO_V2_SCRIPTS = {
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS[13] + " TEXT",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS[14] + " TEXT"
    };

    /**
     * Only constants; never instantiated.
     */
    private VisitEventsTable()
    {
    }
}
