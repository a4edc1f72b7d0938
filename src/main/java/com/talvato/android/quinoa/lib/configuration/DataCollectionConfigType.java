/*
 * Lists the data collection section types; only one constant exists.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * Defines the possible data configuration types
 */
public enum DataCollectionConfigType {

    /**
     * Visit sensor data
     */
    VISIT_SENSOR_DATA;

    /**
     * Maps a name to its constant and returns null instead of throwing for a null or unknown name.
     * Matching is case-sensitive, so a lowercase name returns null.
     */
    public static DataCollectionConfigType getByName(final String sectionName) {
        DataCollectionConfigType sectionType;
        try {
            sectionType = DataCollectionConfigType.valueOf(sectionName);
        } catch (Exception e) {
            sectionType = null;
        }

        return sectionType;
    }
}
