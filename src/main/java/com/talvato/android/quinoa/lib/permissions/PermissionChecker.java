package com.talvato.android.quinoa.lib.permissions;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * The permissions the SDK needs to run and to collect each kind of data.
 */
public class PermissionChecker {

    /**
     * Before Android 10 activity recognition was a Play services permission.
     */
    static final String GMS_ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
    /**
     * Checked only on Android 10 and later.
     */
    static final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    static final String ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION";

    private final PermissionUtils permissionUtils;
    /**
     * When true, location also needs the background location permission on Android 10 and later.
     */
    private final boolean backgroundLocationRequired;

    /**
     * backgroundLocationRequired is fixed for this checker's lifetime.
     */
    public PermissionChecker(PermissionUtils permissionUtils, boolean backgroundLocationRequired) {
        this.permissionUtils = permissionUtils;
        this.backgroundLocationRequired = backgroundLocationRequired;
    }

    public boolean isLocationGranted(Context context) {
        // Fine location is always required, on every version.
        if (!permissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        // With fine location granted: true when background location is not required, or before
        // Android 10; otherwise the background permission decides.
        return !backgroundLocationRequired || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || permissionUtils.isPermissionGranted(context, ACCESS_BACKGROUND_LOCATION);
    }

    public boolean isWriteExternalStorageGranted(Context context) {
        return permissionUtils.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean isActivityRecognitionGranted(Context context) {
        // Exactly one of the two permissions is asked for, chosen by the running version.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ACTIVITY_RECOGNITION : GMS_ACTIVITY_RECOGNITION;
        return permissionUtils.isPermissionGranted(context, permission);
    }
}
