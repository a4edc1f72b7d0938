package com.talvato.android.quinoa.lib.components;

/**
 * A configuration value that cannot be used.
 */
public class ConfigurationInvalidException extends Exception {

    /**
     * Checked, so callers reading config values must catch or declare it.
     */
    public ConfigurationInvalidException(String message) {
        super(message);
    }
}
