/*
 * Stores and reads VisitEvent rows in the shared visit_events database. Each insert, query, update
 * and delete method builds its where clause, opens the helper, runs one operation and then closes
 * the connection whether or not the open succeeded. toContentValues and addToList map an event to
 * columns 1 to 14 of VisitEventsTable.COLUMNS and back by position, so both must stay in step with
 * the table's column order. appId and userId are never written.
 */
package com.talvato.android.quinoa.lib.placedetermination.visitevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.visit.DetectType;

import java.util.ArrayList;
import java.util.List;

public class VisitEventsManager
{
    private static final Tracer TRACER = new Tracer("VisitEventsManager");

    private VisitEventsDatabaseHelper databaseHelper;

    public VisitEventsManager(Context context)
    {
        databaseHelper = VisitEventsDatabaseHelper.getInstance(context);
    }

    /**
     * Appends one VisitEvent per cursor row, then closes the cursor; a null cursor or an empty
     * result leaves the list unchanged.
     */
    private void addToList(List<VisitEvent> visitEventList, Cursor cursor)
    {
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Any latitude or longitude that reads as 0 becomes null, so a stored 0.0
                    // coordinate comes back as null rather than 0.
                    double latitude = cursor.getDouble(5);
                    double longitude = cursor.getDouble(6);
                    VisitDetails details = new VisitDetails(latitude != 0 ? latitude : null, longitude != 0 ? longitude : null,
                            cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14));
                    // Column 0 is not read, and appId and userId are not in the row, so they stay
                    // null on the rebuilt event.
                    VisitEvent visitEvent = new VisitEvent(cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getLong(4),
                            details);
                    visitEventList.add(visitEvent);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

    /**
     * Throws NullPointerException if the event has no details; a null latitude or longitude is put
     * as a null value.
     */
    private ContentValues toContentValues(VisitEvent visitEvent)
    {
        VisitDetails visitDetails = visitEvent.getDetails();
        ContentValues values = new ContentValues();
        values.put(VisitEventsTable.COLUMNS[1], visitEvent.getEventId());
        values.put(VisitEventsTable.COLUMNS[2], visitEvent.getEventType());
        values.put(VisitEventsTable.COLUMNS[3], visitEvent.getEventTime());
        values.put(VisitEventsTable.COLUMNS[4], visitEvent.getSecondsFromGmt());
        values.put(VisitEventsTable.COLUMNS[5], visitDetails.getLatitude());
        values.put(VisitEventsTable.COLUMNS[6], visitDetails.getLongitude());
        values.put(VisitEventsTable.COLUMNS[7], visitDetails.getAccuracy());
        values.put(VisitEventsTable.COLUMNS[8], visitDetails.getType());
        values.put(VisitEventsTable.COLUMNS[9], visitDetails.getArrivalTime());
        values.put(VisitEventsTable.COLUMNS[10], visitDetails.getDepartureTime());
        values.put(VisitEventsTable.COLUMNS[11], visitDetails.getCorrelationId());
        values.put(VisitEventsTable.COLUMNS[12], visitDetails.getDetectType());
        values.put(VisitEventsTable.COLUMNS[13], visitDetails.getLabel());
        values.put(VisitEventsTable.COLUMNS[14], visitDetails.getUserNote());
        return values;
    }

    public void addVisitEvent(VisitEvent visitEvent)
    {
        TRACER.trace("Inserting visit event: " + visitEvent);
        ContentValues values = toContentValues(visitEvent);
        // The insert runs only when the helper reports an open connection; otherwise the event is
        // dropped without an error and the connection is still closed.
        if (databaseHelper.openForReading())
        {
            databaseHelper.insert(values);
        }
        databaseHelper.closeConnection();
    }

    public List<VisitEvent> getAllVisitEvents()
    {
        List<VisitEvent> visitEventList = new ArrayList<>();
        if (databaseHelper.openForReading())
        {
            Cursor cursor = databaseHelper.query(null, null, null, null, null);
            addToList(visitEventList, cursor);
        }
        databaseHelper.closeConnection();
        return visitEventList;
    }

    public List<VisitEvent> getRealVisitEvents()
    {
        // SQL != is never true against NULL, so rows with a null detect type are left out along
        // with verification rows.
        String where = VisitEventsTable.COLUMNS[12] + " != ?";
        String[] whereArgs = { "verification" };
        String orderBy = VisitEventsTable.COLUMNS[3] + " ASC";
        List<VisitEvent> visitEventList = new ArrayList<>();
        if (databaseHelper.openForReading())
        {
            Cursor cursor = databaseHelper.query(where, whereArgs, null, orderBy, null);
            addToList(visitEventList, cursor);
        }
        databaseHelper.closeConnection();
        return visitEventList;
    }

    public VisitEvent getVisitEventByCorrelationId(String correlationId)
    {
        String where = VisitEventsTable.COLUMNS[11] + " = ?";
        String[] whereArgs = { correlationId };
        List<VisitEvent> visitEventList = new ArrayList<>();
        if (databaseHelper.openForReading())
        {
            Cursor cursor = databaseHelper.query(where, whereArgs, null, null, null);
            addToList(visitEventList, cursor);
        }
        databaseHelper.closeConnection();
        // With several matching rows, the first in query order is returned; with none, null.
        return !visitEventList.isEmpty() ? visitEventList.get(0) : null;
    }

    public List<VisitEvent> getVisitEventsWithinNumberOfDays(int numberOfDays)
    {
        // Keeps events at or after the cutoff whose detect type is the location or verification
        // description; unlike the hours variant there is no ORDER BY, so row order is left to
        // SQLite.
        String where = VisitEventsTable.COLUMNS[3] + " >= ? AND " + VisitEventsTable.COLUMNS[12] + " IN (?, ?)";
        // The cutoff is now minus TimeConstants.DAY.numMs(numberOfDays); for example, if that
        // returns 86400000 and now is 1000000000000, rows with event time >= 999913600000 qualify.
        String[] whereArgs = { String.valueOf(System.currentTimeMillis() - TimeConstants.DAY.numMs(numberOfDays)),
                DetectType.LOCATION.description(), DetectType.VERIFICATION.description() };
        List<VisitEvent> lastEvents = new ArrayList<>();
        if (databaseHelper.openForReading())
        {
            Cursor cursor = databaseHelper.query(where, whereArgs, null, null, null);
            addToList(lastEvents, cursor);
        }
        databaseHelper.closeConnection();
        TRACER.trace("Loaded last visit events: " + lastEvents.size());
        return lastEvents;
    }

    public List<VisitEvent> getVisitEventsWithinNumberOfHours(int numberOfHours)
    {
        // Keeps event times at or after now minus numberOfHours, excludes verification and null
        // detect types, and returns the oldest first.
        String where = VisitEventsTable.COLUMNS[3] + " >= ? AND " + VisitEventsTable.COLUMNS[12] + " != ?";
        String[] whereArgs = { String.valueOf(System.currentTimeMillis() - TimeConstants.HOUR.numMs(numberOfHours)),
                "verification" };
        String orderBy = VisitEventsTable.COLUMNS[3] + " ASC";
        List<VisitEvent> visitEventList = new ArrayList<>();
        if (databaseHelper.openForReading())
        {
            Cursor cursor = databaseHelper.query(where, whereArgs, null, orderBy, null);
            addToList(visitEventList, cursor);
        }
        databaseHelper.closeConnection();
        TRACER.trace("Loaded visit events within " + numberOfHours + " hours: " + visitEventList.size());
        return visitEventList;
    }

    public int removeAllVisitEvents()
    {
        int rowsAffected = 0;
        if (databaseHelper.openForWriting())
        {
            // Returns 0 when the writable open fails; otherwise it returns the helper's delete
            // count.
            rowsAffected = databaseHelper.delete(null, null);
        }
        databaseHelper.closeConnection();
        TRACER.trace("Removed visit events: " + rowsAffected);
        return rowsAffected;
    }

    /**
     * Removes all visit events that are older than the given number of days.
     *
     * @param numberOfDaysToLive The given number of days.
     */
    public int removeVisitEventsOlderThanNumberOfDays(int numberOfDaysToLive)
    {
        // Strict < keeps an event exactly at the cutoff, the same boundary that the >= in
        // getVisitEventsWithinNumberOfDays includes, so for one day count and moment the two sets
        // do not overlap.
        String where = VisitEventsTable.COLUMNS[3] + " < ?";
        long deleteEventsBeforeThisTime = System.currentTimeMillis() - TimeConstants.DAY.numMs(numberOfDaysToLive);
        String[] whereArgs = { String.valueOf(deleteEventsBeforeThisTime) };
        int rowsAffected = 0;
        if (databaseHelper.openForWriting())
        {
            rowsAffected = databaseHelper.delete(where, whereArgs);
        }
        databaseHelper.closeConnection();
        TRACER.trace("Removed old visit events: " + rowsAffected);
        return rowsAffected;
    }

    public boolean updateVisitEvent(VisitEvent visitEvent)
    {
        ContentValues values = toContentValues(visitEvent);
        // Rows are matched by correlation id, and every matching row gets all fourteen columns
        // rewritten, including the correlation id itself.
        String whereClause = VisitEventsTable.COLUMNS[11] + " = ?";
        String[] whereArgs = { visitEvent.getDetails().getCorrelationId() };
        long rowsAffected = 0;
        if (databaseHelper.openForReading())
        {
            rowsAffected = databaseHelper.update(values, whereClause, whereArgs);
        }
        databaseHelper.closeConnection();
        // True when at least one row changed; false when none matched or the open failed.
        return rowsAffected > 0;
    }
}
