package com.talvato.android.quinoa.lib.visit;

/**
 * Whether the data of a visit is collected, or why it is skipped.
 */
public enum DataCollectionStatus {
    /**
     * Descriptions are written into event files, so renaming one changes the recorded data.
     */
    COLLECT("collect"),
    SKIP_ON_HOME("skip on home"),
    SKIP_ON_WORK("skip on work"),
    /**
     * Recorded as its own event type; its description is not written.
     */
    SKIP_ON_DEPARTURE("skip on departure");

    private final String description;

    DataCollectionStatus(String description) {
        this.description = description;
    }

    /**
     * Written as the "reason" of a skipped data collection.
     */
    public String getDescription() {
        return description;
    }
}
