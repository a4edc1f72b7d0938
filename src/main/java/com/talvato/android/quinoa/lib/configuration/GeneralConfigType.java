package com.talvato.android.quinoa.lib.configuration;

/**
 * Defines the sections of the GENERAL part of the configuration. A section is stored and looked
 * up under its name, so each name must equal the section's key in the downloaded config.
 */
public enum GeneralConfigType {

    /**
     * Renaming a constant changes its lookup key and breaks matching with existing configs.
     */
    CONFIGURATION,
    EVENT_UPLOAD,
    HOME_DETERMINATION,
    ERROR_UPLOADING,
    HEARTBEAT,
    VISIT_ANNOTATION,
    NOTIFICATION,
    VISIT_NA_CHECK,
    VISIT_DETECTOR,
    DEPART_DATA,
    REVERSE_GEOCODING,
    SENSOR_PULL_INTERVAL;

    /**
     * Returns null instead of throwing for a null or unknown name. Matching is case-sensitive.
     */
    public static GeneralConfigType getByName(final String sectionName) {
        GeneralConfigType sectionType;
        try {
            // valueOf throws for null and for unknown names. Both become null here, so callers
            // must handle a null result.
            sectionType = GeneralConfigType.valueOf(sectionName);
        } catch (Exception e) {
            sectionType = null;
        }

        return sectionType;
    }
}
