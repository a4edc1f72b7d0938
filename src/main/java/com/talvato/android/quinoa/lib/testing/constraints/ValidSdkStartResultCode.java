package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.testing.GooglePlayServicesNotAvailableException;

/**
 * The SDK start the app made succeeded.
 */
public class ValidSdkStartResultCode implements TestingConstraint {

    /**
     * Fixed at construction, so a later start result is not seen.
     */
    private final int sdkStartResultCode;

    public ValidSdkStartResultCode(int sdkStartResultCode) {
        this.sdkStartResultCode = sdkStartResultCode;
    }

    /**
     * A start that failed because Google Play services is not available throws
     * GooglePlayServicesNotAvailableException, so the user can be offered to resolve it.
     */
    @Override
    public void check() {
        // Tested first: this code is also not RESULT_SUCCESS, so the check below would otherwise
        // turn it into a generic IllegalStateException.
        if (sdkStartResultCode == SdkStartResultCodes.RESULT_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE) {
            throw new GooglePlayServicesNotAvailableException("Google Play services is not available.");
        }
        if (sdkStartResultCode != SdkStartResultCodes.RESULT_SUCCESS) {
            throw new IllegalStateException("The Sense360 SDK failed to start with result code " + sdkStartResultCode + ".");
        }
    }
}
