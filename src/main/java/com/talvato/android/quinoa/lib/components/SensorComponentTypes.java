package com.talvato.android.quinoa.lib.components;

/**
 * The event producers a config can ask for, named as the keys of the COMPONENTS config section.
 * High frequency producers write CSV rows to their own recorder.
 */
public enum SensorComponentTypes {
    ACCELEROMETER(true),
    ACTIVITY(false),
    GRAVITY(true),
    GYROSCOPE(true),
    INSTALLED_APPS(false),
    PROXIMITY(false),
    ROTATION_VECTOR(true),
    SIGNIFICANT_MOTION(false),
    STEP_COUNTER(false);

    private final boolean highFrequency;

    SensorComponentTypes(boolean highFrequency) {
        this.highFrequency = highFrequency;
    }

    /**
     * True for the four types whose builders BuilderFactory names HighFrequency.
     */
    public boolean isHighFrequency() {
        return highFrequency;
    }

    /**
     * Returns null instead of throwing for a null or unknown name. Matching is case-sensitive.
     */
    public static SensorComponentTypes getByName(final String name) {
        SensorComponentTypes type;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null. Both are caught here.
            type = SensorComponentTypes.valueOf(name);
        } catch (Exception e) {
            type = null;
        }

        return type;
    }
}
