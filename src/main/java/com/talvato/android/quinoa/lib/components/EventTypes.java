package com.talvato.android.quinoa.lib.components;

/**
 * The type of every event the SDK writes. The value is the number written as "event_type" in the
 * JSON files and as the first column of the CSV files, so each value is distinct and must not
 * change. Debug events are written only when debug logging is enabled in the config.
 */
public enum EventTypes {
    ACCELEROMETER(1),
    ACTIVITY(2),
    GRAVITY(3),
    GYROSCOPE(4),
    PROXIMITY(5),
    ROTATION_VECTOR(6),
    SIGNIFICANT_MOTION(7),
    STEP_COUNTER(8),
    INSTALLED_APPS(9),
    HEARTBEAT(10),
    FUSED_LOCATION(11),
    REVERSE_GEOCODE(12),
    DEMOGRAPHIC(13),
    VISIT(14),
    NO_MATCHING_VISIT(15),
    SKIP_DATA_COLLECTION(16),
    SKIP_DEPARTURE_DATA_COLLECTION(17),
    LOW_MEMORY(18),
    TRIM_MEMORY(19),
    ERROR(20),
    /**
     * DEBUG is the only debug type. Every other constant uses the one-argument constructor, which
     * passes false.
     */
    DEBUG(21, true),
    RESTART_SDK(22),
    SERVICE_CREATE(23),
    SERVICE_START(24),
    SERVICE_FINISH(25),
    SERVICE_DESTROY(26),
    SERVICE_SKIP(27),
    SERVICE_RESULT(28),
    SERVICE_ERROR(29),
    SERVICE_PERFORMANCE(30),
    GOOGLE_CLIENT_CONNECTION_FAILED(31),
    GOOGLE_CLIENT_CONNECTION_SUSPENDED(32),
    LOCATION_PERMISSION_DENIED(33),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_DEPART(34),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_ARRIVAL(35),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_FINISH(36),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_COMPLETE(37),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR(38),
    VD_FOREGROUND_NOTIFICATION_CLICK(39),
    VD_FOREGROUND_NOTIFICATION_CANCEL(40),
    VD_FOREGROUND_NOTIFICATION_MORE_INFO(41),
    VD_FOREGROUND_NOTIFICATION_LOC_PERMISSION(42),
    /**
     * A new type takes the next unused number. Reusing a number would make old and new events
     * indistinguishable in files already written.
     */
    VD_FOREGROUND_NOTIFICATION_NOTIFY_PERMISSION(43);

    private final int value;
    private final boolean debugEvent;

    EventTypes(int value) {
        this(value, false);
    }

    EventTypes(int value, boolean debugEvent) {
        this.value = value;
        this.debugEvent = debugEvent;
    }

    /**
     * This number, not ordinal(), is what gets written. Reordering constants is harmless, but
     * changing a number is not.
     */
    public int getValue() {
        return value;
    }

    public boolean isDebugEvent() {
        return debugEvent;
    }
}
