package com.evlalor.mylightningtracker.managers;

/**
 * What the last refreshes learned, shared by the managers and the map screen: whether the map
 * must drop its strikes and load them afresh, the radar frame time (epoch seconds, 0 = none
 * known), the newest alert the server reported for this device and the alert still to be
 * mentioned on the map (both epoch seconds, 0 = none).
 */
public class RefreshStatus {
    /**
     * Volatile so a value written on one thread is seen on another. Each field is read and written
     * alone; no two are updated together.
     */
    private static volatile boolean needsRefresh;
    private static volatile long radarTimestamp;
    private static volatile long alertTime;
    private static volatile long notificationTime;

    public static boolean needsRefresh() {
        return needsRefresh;
    }

    public static void setNeedsRefresh(final boolean value) {
        needsRefresh = value;
    }

    public static long getRadarTimestamp() {
        return radarTimestamp;
    }

    static void setRadarTimestamp(final long timestamp) {
        radarTimestamp = timestamp;
    }

    /**
     * Package-private: only the managers read and set the server's alert time.
     */
    static long getAlertTime() {
        return alertTime;
    }

    static void setAlertTime(final long time) {
        alertTime = time;
    }

    public static long getNotificationTime() {
        return notificationTime;
    }

    public static void setNotificationTime(final long time) {
        notificationTime = time;
    }
}
