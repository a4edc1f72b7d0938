/*
 * Pairs each kind of event data with a local directory name and a remote directory name. REGULAR
 * maps to "event" and "events_raw", HIGH_FREQUENCY to "high_frequency_event" and
 * "high_frequency_events_raw".
 */
package com.talvato.android.quinoa.lib.events;

/**
 * Types of event data captured by the library
 */
public enum EventItemTypes
{
    REGULAR("event", "events_raw"), HIGH_FREQUENCY("high_frequency_event", "high_frequency_events_raw");

    private String localDirectory;

    private String remoteDirectory;

    EventItemTypes(final String localDirectory, final String remoteDirectory)
    {
        this.localDirectory = localDirectory;
        this.remoteDirectory = remoteDirectory;
    }

    public String getLocalDirectory()
    {
        return localDirectory;
    }

    public String getRemoteDirectory()
    {
        return remoteDirectory;
    }
}
