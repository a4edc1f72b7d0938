/*
 * Keeps per-tag timestamps of the last run and the last successful run of scheduled services in a
 * SharedPreferences store. The last-run time decides when a service should first fire after being
 * scheduled again. The seconds variant gives GCM scheduling either a short delay or -1. The
 * millisecond variants return an absolute fire time, optionally pushed past a restricted hour
 * window. The clock comes from the injected TimeHelper.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * Persists scheduled service info on the device (execution time and computation of first execution)
 */
public class ScheduledServiceManager {

    static final String SCHEDULED_SERVICE_MANAGER_STORE = "ScheduledServiceManager";

    /**
     * Keys are prefix plus service tag, so each tag has two independent timestamps in the one
     * store.
     */
    static final String LAST_EXECUTION_TIME_PREFIX = "last_execution_time_";
    static final String LAST_SUCCESS_EXECUTION_TIME_PREFIX = "last_success_execution_time_";

    private SharedPreferences preferences;
    private TimeHelper timeHelper;

    private static final Tracer TRACER = new Tracer(SCHEDULED_SERVICE_MANAGER_STORE);

    public ScheduledServiceManager(QuinoaContext context, TimeHelper timeHelper) {
        preferences = context.getMultiProcessSharedPreferences(SCHEDULED_SERVICE_MANAGER_STORE);
        this.timeHelper = timeHelper;
    }

    /**
     * Removes the timestamps of every tag, so the next first-fire computation for any tag sees 0
     * and fires as early as allowed.
     */
    public void clearAllInfo() {
        preferences.edit().clear().apply();
    }

    /**
     * Returns the delay in seconds before a first GCM run, or -1 when the previous run is recent
     * enough that the periodic task alone is used. SenseJobScheduler schedules no one-off task for
     * -1.
     */
    public long computeFirstFireInSeconds(String tag, long intervalSecs) {
        long lastScheduleFire = getLastExecutionTime(tag);
        // 0 is the default for a tag never saved, so a first-ever schedule fires after the minimum
        // delay.
        if(lastScheduleFire != 0) {
            long shouldHaveFiredInMillis = lastScheduleFire + TimeConstants.MILLISECOND.fromSeconds(intervalSecs) - timeHelper.getCurrentTimeInMills();
            long shouldHaveFiredInSecond = TimeConstants.MILLISECOND.asSeconds(shouldHaveFiredInMillis);
            // An overdue service has a negative remainder and also lands here, so it runs after
            // the minimum delay instead of being skipped.
            if(shouldHaveFiredInSecond < BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS) {
                TRACER.trace("Computer First Fire for " + tag + " at 5s");
                return BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS;
            } else {
                TRACER.trace("Computer First Fire for " + tag + " NOT FIRING");
                return -1;
            }
        } else {
            TRACER.trace("Computer First Fire for " + tag + " at 5s");
            return BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS;
        }
    }

    /**
     * Returns epoch milliseconds: last run plus interval if that is still in the future, otherwise
     * now. Example: last run 1000, interval 500, now 1200 gives 1500; with now 2000 it gives 2000.
     * For a never-run tag the sum is just the interval, which for any interval shorter than the
     * current epoch time is in the past, so now is returned.
     */
    public long computeFirstFireTimeInMillis(String tag, long schedulingInterval) {
        long lastScheduleFire = getLastExecutionTime(tag);
        long shouldHaveFiredInMillis = lastScheduleFire + schedulingInterval;
        if(shouldHaveFiredInMillis > timeHelper.getCurrentTimeInMills()) {
            TRACER.trace("Computer First Fire for " + tag + " at " + shouldHaveFiredInMillis + "ms restricted time window cause");
            return shouldHaveFiredInMillis;
        }
        TRACER.trace("Computer First Fire for " + tag + " at " + timeHelper.getCurrentTimeInMills() + "ms");
        return timeHelper.getCurrentTimeInMills();
    }


    public long getLastExecutionTime(String serviceTag) {
        return preferences.getLong(getStoredLastExecutionTimeKey(serviceTag), 0);
    }

    public long getLastSuccessExecutionTime(String serviceTag) {
        return preferences.getLong(getStoredLastSuccessExecutionTimeKey(serviceTag), 0);
    }

    /**
     * Stamps the current time. apply() writes to disk asynchronously, but later reads through this
     * preferences object see the new value at once.
     */
    public void saveLastExecutionTime(String serviceTag) {
        TRACER.trace("Saving last execution time for " + serviceTag);
        preferences.edit().putLong(getStoredLastExecutionTimeKey(serviceTag), timeHelper.getCurrentTimeInMills()).apply();
    }

    public void saveLastSuccessExecutionTime(String serviceTag) {
        TRACER.trace("Saving last success execution time for " + serviceTag);
        preferences.edit().putLong(getStoredLastSuccessExecutionTimeKey(serviceTag), timeHelper.getCurrentTimeInMills()).apply();
    }

    private static String getStoredLastExecutionTimeKey(final String tag) {
        return LAST_EXECUTION_TIME_PREFIX + tag;
    }

    private static String getStoredLastSuccessExecutionTimeKey(final String tag) {
        return LAST_SUCCESS_EXECUTION_TIME_PREFIX + tag;
    }

    /**
     * Starts from the two-argument result. If that time falls inside the restricted hour window,
     * it moves the time to the start of the hour after endRestrictedTimeWindow.
     */
    public long computeFirstFireTimeInMillis(String tag, long schedulingInterval, int startRestrictedTimeWindow, int endRestrictedTimeWindow) {
        long firstFireTime = computeFirstFireTimeInMillis(tag, schedulingInterval);

        Calendar firstFireCalendar = Calendar.getInstance();
        firstFireCalendar.setTimeInMillis(firstFireTime);
        if(timeHelper.isWithinRestrictedTimeWindow(firstFireCalendar, startRestrictedTimeWindow, endRestrictedTimeWindow)) {
            TRACER.trace("Scheduled time is within restricted time window [" + startRestrictedTimeWindow + "," + endRestrictedTimeWindow + "]. Adjusting...");
            int currentHour = firstFireCalendar.get(Calendar.HOUR_OF_DAY);
            // Example with window [1,6]: 03:40 gives an offset of 6-3+1=4 and becomes 07:40, then
            // 07:00 once minutes and seconds are cleared.
            if(currentHour <= endRestrictedTimeWindow) {
                int hoursToOffset = (endRestrictedTimeWindow - currentHour) + 1;
                firstFireCalendar.add(Calendar.HOUR_OF_DAY, hoursToOffset);
            } else {
                firstFireCalendar.add(Calendar.DAY_OF_MONTH, 1);
                firstFireCalendar.set(Calendar.HOUR_OF_DAY, endRestrictedTimeWindow + 1);
            }
            firstFireCalendar.set(Calendar.MINUTE, 0);
            firstFireCalendar.set(Calendar.SECOND, 0);

            TRACER.trace("Computer First Fire for " + tag + " at " + timeHelper.getCurrentTimeInMills() + "ms restricted time window cause");
            return firstFireCalendar.getTimeInMillis();
        }
        TRACER.trace("Computer First Fire for " + tag + " at " + firstFireTime + "ms");
        return firstFireTime;
    }
}
