package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.SdkManager;

/**
 * The SDK is started.
 */
public class SdkStarted implements TestingConstraint {

    private final SdkManager sdkManager;

    public SdkStarted(SdkManager sdkManager) {
        this.sdkManager = sdkManager;
    }

    @Override
    public void check() {
        // The message tells the user the SDK must be started first.
        if (!sdkManager.isSdkStarted()) {
            throw new IllegalStateException("The Sense360 SDK is not started.");
        }
    }
}
