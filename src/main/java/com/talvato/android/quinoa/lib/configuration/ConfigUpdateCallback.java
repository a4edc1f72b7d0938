package com.talvato.android.quinoa.lib.configuration;

/**
 * Callback for configuration updates
 */
public interface ConfigUpdateCallback {
    /**
     * Receives every update result, so implementers must check its status themselves.
     */
    void statusChanged(final ConfigUpdate statusUpdate);
}
