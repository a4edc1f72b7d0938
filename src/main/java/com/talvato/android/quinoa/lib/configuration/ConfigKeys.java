/*
 * Holds the string keys that name individual values inside configuration sections, grouped loosely
 * by the settings they belong to. Each constant is a fixed key string, so changing a value changes
 * which key is looked up. The class has only static constants and cannot be instantiated.
 */
package com.talvato.android.quinoa.lib.configuration;

public final class ConfigKeys {

    /**
     * These first keys cover enabling, time and distance intervals, upload limits and the
     * restricted hours window.
     */
    public static final String ENABLED = "enabled";
    public static final String MIN_TIME_INTERVAL = "minTimeInterval";
    public static final String MIN_DISTANCE_INTERVAL = "minDistanceInterval";
    public static final String URL = "url";
    public static final String UPLOAD_TIMEOUT_HOURS = "uploadTimeoutHours";
    public static final String CELLULAR_DATA_UPLOAD_PERCENT = "cellularDataUploadPercent";
    public static final String TRAVEL_AND_ARRIVAL_FOREGROUND_TIMEOUT_MS = "travelAndArrivalForegroundTimeoutMs";
    public static final String RESTRICTED_START_TIME_HOUR = "restrictedStartTimeHour";
    public static final String RESTRICTED_END_TIME_HOUR = "restrictedEndTimeHour";

    public static final String LEVEL = "level";
    public static final String SKIP = "skip";
    public static final String COLLECT = "collect";
    public static final String BUCKET = "bucket";

    public static final String MAX_REFRESHES = "maxRefreshes";

    public static final String HOME = "home";
    public static final String WORK = "work";

    public static final String MAX_VISIT_DETECTOR_FILE_SIZE_KB = "maxVisitDetectorFileSizeKb";

    public static final String ALERT_TYPE_STR = "alertTypeStr";

    public static final String INTERVAL_MS = "intervalMs";
    public static final String INTERVAL = "interval";

    public static final String STRICT = "strict";

    public static final String REFRESH_INTERVAL_HOURS = "refreshIntervalHours";
    public static final String LOOK_BACK_DAYS = "lookBackDays";

    /**
     * The private constructor, together with the final class, means the class can be neither
     * instantiated nor subclassed.
     */
    private ConfigKeys() {
        // no instance of this class
    }
}
