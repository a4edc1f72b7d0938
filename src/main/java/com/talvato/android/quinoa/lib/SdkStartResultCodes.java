package com.talvato.android.quinoa.lib;

/**
 * SDK start result codes. Values run 0 to 13 with no gaps or repeats, though they are declared out
 * of order. A new code should take 14 or higher to stay distinct.
 */
public final class SdkStartResultCodes {
    public static final int RESULT_ANDROID_VERSION_TOO_OLD = 2;
    public static final int RESULT_DEACTIVATED_REMOTELY = 4;
    public static final int RESULT_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = 5;
    /**
     * Result code indicating that the SDK has been initialized.
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * Result code indicating we failed to start the SDK because of an unknown error.
     */
    public static final int RESULT_UNKNOWN_FAILURE = 1;
    /**
     * Result code indicating that the STORAGE permission has been denied by the user
     */
    public static final int RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION_DENIED = 7;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private SdkStartResultCodes() {
    }

    public static final int RESULT_SDK_OPTED_OUT = 3;
    public static final int RESULT_INCOMPATIBLE_DATES = 9;
    public static final int RESULT_LOCATION_PERMISSION_DENIED = 6;
    public static final int RESULT_NO_USER_ID = 8;
    public static final int RESULT_ANDROID_P = 10;
    public static final int RESULT_USER_DATA_OPTOUT = 11;
    public static final int RESULT_BAD_AREA_STOP_ONE_WEEK = 12;
    public static final int RESULT_INVALID_MORE_INFO_ACTIVITY = 13;

}
