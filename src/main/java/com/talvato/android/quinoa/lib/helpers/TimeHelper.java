package com.talvato.android.quinoa.lib.helpers;

import android.os.SystemClock;

import com.talvato.android.quinoa.lib.TimeConstants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Provide methods to common time-related functionality helpers
 */
public class TimeHelper {

    private static final int MIN_HOUR_VALUE = 0;
    private static final int MAX_HOUR_VALUE = 23;

    private static final int MIN_MINUTE_VALUE = 0;
    private static final int MAX_MINUTE_VALUE = 59;

    /**
     * Get the current time in milliseconds
     *
     * @return a long representing the current time
     */
    public long getCurrentTimeInMills() {
        return System.currentTimeMillis();
    }

    /**
     * Get the time since system boot, in milliseconds.
     *
     * @return a long representing the current "elapsed realtime", including time spent in sleep.
     */
    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Find the number of seconds away from GMT that the current time is.
     * Takes into account daylight savings.
     *
     * @return the number of seconds away from GMT that the current time is.
     */
    public int getGmtOffsetInSeconds() {
        // A new GregorianCalendar holds the current instant in the default time zone.
        return getGmtOffsetInSeconds(new GregorianCalendar());
    }

    /**
     * Check if the current time is within a specific time window
     *
     * @param time      the time to check
     * @param startTime the starting hour (inclusive)
     * @param endTime   the ending hour (inclusive)
     * @return boolean indicating whether the current time is (inclusive) between the starting and
     *         ending times.
     */
    public boolean isWithinRestrictedTimeWindow(Calendar time, int startTime, int endTime) {
        // An hour outside 0..23 at either end makes the whole check false instead of throwing.
        if (isRestrictedHourInvalid(startTime) || isRestrictedHourInvalid(endTime)) {
            return false;
        }

        int currentHour = time.get(Calendar.HOUR_OF_DAY);
        // MINUTE is always 0..59, so the minute conditions below always hold and the hour alone
        // decides; the end hour counts through its 59th minute.
        int currentMinute = time.get(Calendar.MINUTE);

        // Same-day window, e.g. 9..17 matches 09:00 through 17:59; equal hours match that single
        // hour.
        if (startTime <= endTime) {
            return currentHour >= startTime
                    && currentMinute >= MIN_MINUTE_VALUE
                    && currentHour <= endTime
                    && currentMinute <= MAX_MINUTE_VALUE;
        } else {
            // A start after the end wraps past midnight, e.g. 22..6 matches 22:00 through 06:59.
            return currentHour >= startTime && currentMinute >= MIN_MINUTE_VALUE
                    || currentHour <= endTime && currentMinute <= MAX_MINUTE_VALUE;
        }
    }

    /**
     * Find the number of seconds away from GMT that a specific Calendar object is.
     * Takes into account daylight savings.
     *
     * @param time a specific calendar object
     * @return the number of seconds away from GMT that a specific Calendar object is.
     */
    int getGmtOffsetInSeconds(Calendar time) {
        // getOffset at the calendar's own instant includes the daylight saving in force then, not
        // the current one.
        TimeZone timeZone = time.getTimeZone();
        int gmtOffsetInMilliseconds = timeZone.getOffset(time.getTimeInMillis());
        return (int) TimeConstants.MILLISECOND.asSeconds(gmtOffsetInMilliseconds);
    }

    private boolean isRestrictedHourInvalid(int restrictedHour) {
        return restrictedHour < MIN_HOUR_VALUE || restrictedHour > MAX_HOUR_VALUE;
    }
}
