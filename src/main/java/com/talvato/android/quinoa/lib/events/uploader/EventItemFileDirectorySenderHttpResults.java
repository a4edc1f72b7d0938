package com.talvato.android.quinoa.lib.events.uploader;

/**
 * Outcome of sending a collection of files: all sent, at least one failed, or nothing to send.
 */
public enum EventItemFileDirectorySenderHttpResults {
    SUCCESSFUL,
    FAILED,
    /**
     * An empty collection is reported apart from SUCCESSFUL.
     */
    NO_FILES
}
