/*
 * Holds the key strings used as column names in CSV event logs, grouped loosely by the kind of
 * event that writes them. Some keys share text: HEADPHONE_STATE and STATE are both "state", so a
 * log reader cannot tell them apart by key alone.
 */
package com.talvato.android.quinoa.lib.events;

/**
 * Constant values for common event properties (unique to the library) used in csv logs
 */
public final class EventItemFields
{
    /**
     * The private constructor blocks instantiation, since the class only carries constants.
     */
    private EventItemFields()
    {
    }

    /**
     * Each value is the literal key text written into logs. Renaming a constant leaves logs
     * unchanged, but changing a value changes the column name that readers of existing logs
     * expect.
     */
    public static final String ACCURACY = "accuracy";

    public static final String COMPONENT = "component";

    public static final String MSG = "msg";

    // System Events
    public static final String MAX_MEMORY = "max_memory";

    public static final String MEMORY_CLASS = "memory_class";

    public static final String MEMORY_LEVEL = "memory_level";

    public static final String PRIORITY = "priority";

    public static final String CLASS = "class";

    public static final String STAGE = "stage";

    /**
     * The value "state" is identical to STATE below, so rows that use either key carry the same
     * column name.
     */
    public static final String HEADPHONE_STATE = "state";

    // Battery Events
    public static final String METHOD = "method";

    // SIM Provider Events
    public static final String CARRIER_ALPHA = "carrier_alpha";

    public static final String CARRIER_NUMERIC = "carrier_numeric";

    // WiFi Connection Events
    public static final String BSSID = "bssid";

    public static final String DETECT_TYPE = "detect_type";

    public static final String SSID = "ssid";

    // Location Events
    public static final String ADDRESS = "address";

    public static final String LATITUDE = "latitude";

    public static final String LOCATION = "location";

    public static final String LONGITUDE = "longitude";

    public static final String ALTITUDE = "altitude";

    public static final String CITY = "city";

    public static final String COUNTRY_CODE = "country_code";

    public static final String COUNTRY_NAME = "country_name";

    public static final String POSTAL_CODE = "postal_code";

    public static final String SUB_LOCALITY = "sub_locality";

    public static final String SUB_ADMIN_AREA = "sub_admin_area";

    public static final String THOROUGHFARE = "thoroughfare";

    public static final String SUB_THOROUGHFARE = "sub_thoroughfare";

    public static final String PREMISE = "premise";

    /**
     * Same text as HEADPHONE_STATE.
     */
    public static final String STATE = "state";

    public static final String BEARING = "bearing";

    public static final String SPEED = "speed";

    public static final String REASON = "reason";

    // Permission Events
    public static final String FEATURE_NAME = "feature_name";

    public static final String ASKED_BY = "asked_by";

    // Location Services Change
    public static final String CAUSE = "cause";

    // Device Information Events
    public static final String PHONE = "phone";

    public static final String OBFUSCATED = "obfuscated";

    // Visit Events
    public static final String VISIT_ID = "visit_id";

    public static final String DISTANCE = "distance";

    // Temperature Events
    public static final String AIR_TEMPERATURE_C = "air_temperature_c";

    // WiFi scan results
    public static final String CORRELATION_ID = "correlation_id";

    public static final String PARENT_CORRELATION_ID = "parent_correlation_id";

    // Step Count
    public static final String STEPS = "steps";

    /**
     * The keys from AGE through MARITAL_STATUS follow the Step Count heading, but that heading
     * describes only STEPS.
     */
    public static final String AGE = "age";

    public static final String BIRTH_YEAR = "birth_year";

    public static final String ETHNICITY = "ethnicity";

    public static final String GENDER = "gender";

    public static final String INCOME = "income";

    public static final String MARITAL_STATUS = "marital_status";

    // Asynchronous Event Collector
    public static final String FIRE_TIME_MS = "fire_time_ms";

    public static final String URL = "url";

    public static final String ERROR_MESSAGE = "error_message";

    public static final String SOURCE = "source";

    /**
     * The key text is the short form "vacc", not the constant name in lower case as with most
     * other keys here.
     */
    public static final String VERTICAL_ACCURACY = "vacc";

    // Humidity event
    public static final String HUMIDITY_PERCENT = "humidity_percent";

    /**
     * PRESSURE follows the humidity heading. The headings group keys loosely and do not limit
     * where a key is used.
     */
    public static final String PRESSURE = "pressure";

    // Light Sensor
    public static final String ILLUMINANCE = "illuminance";

    // Proximity Sensor
    public static final String MAXIMUM_RANGE = "maximum_range";

    public static final String SENSOR_TIME = "sensor_time";
}
