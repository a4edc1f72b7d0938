package com.talvato.android.quinoa.lib.components;

/**
 * Whether an event producer is currently started.
 */
public enum EventComponentStatuses {
    /**
     * InstalledAppsEventProducer reports STOPPED until start() and again after stop().
     */
    STARTED,
    STOPPED
}
