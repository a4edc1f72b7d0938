package com.talvato.android.quinoa.lib.configuration;

/**
 * Outcome of a config download, kept in ConfigSettingsStatusResult.
 */
public enum ConfigSettingsStatus {

    /**
     * There are only two outcomes, with no separate state for a download not yet attempted.
     */
    DOWNLOAD_SUCCESS,
    DOWNLOAD_FAILURE
}
