package com.talvato.android.quinoa.lib.components;

/**
 * What an event belongs to: the general event log, or the data collected around a visit. The id
 * is written as "parent_event_type".
 */
public enum ParentEventTypes {
    GENERAL(1),
    VISIT(2);

    /**
     * The id, not the ordinal, is written, so ids must stay fixed.
     */
    private final int id;

    ParentEventTypes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
