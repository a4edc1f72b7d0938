package com.talvato.android.quinoa.lib.helpers;

/**
 * hasPassed returns true at most once per interval; the state lives only in this instance and is
 * not persisted.
 */
public class TimeIntervalHelper {

    /**
     * Starts at 0, so the first hasPassed call returns true for any interval shorter than the
     * current epoch time.
     */
    private long lastTime;
    private long intervalInMillis;

    /**
     * Constructor for TimeIntervalHelper
     *
     * @param intervalInMillis long representing the minimum time between action,
     *                         in milliseconds, that must pass before a time check
     *                         will return hasPassed=true
     */
    public TimeIntervalHelper(long intervalInMillis) {
        this.intervalInMillis = intervalInMillis;
    }

    /**
     * Get the current time
     *
     * @return long representing the current time in milliseconds
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Get the time interval - how much time there must be between actions
     *
     * @return long representing the time interval between actions in milliseconds
     */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /**
     * Get the last time
     *
     * @return long representing the last time in milliseconds
     **/
    long getLastTime() {
        return lastTime;
    }

    /**
     * Check whether enough time has passed since the last time hasPassed returned true
     *
     * @return boolean
     */
    public boolean hasPassed() {
        long currentTime = getCurrentTime();
        // E.g. interval 60000 and lastTime 1000: false at 60999, true at 61000. If the clock moves
        // back the difference turns negative and it stays false until the clock passes lastTime +
        // interval.
        if (currentTime - lastTime >= intervalInMillis) {
            // lastTime moves only on success, so calls returning false do not push the next
            // allowed time back.
            lastTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Set the last time
     *
     * @param lastTime long representing the last time in milliseconds
     **/
    void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public String toString() {
        return "TimeIntervalHelper{" +
                "lastTime=" + lastTime +
                ", intervalInMillis=" + intervalInMillis +
                '}';
    }
}
