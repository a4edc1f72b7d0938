package com.evlalor.mylightningtracker.managers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location permission: the map screens set up their map only when it is granted. When it is
 * missing the check asks the user for it.
 */
public class PermissionChecker2 {
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code that the activity's onRequestPermissionsResult receives with the user's answer.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * True when fine or coarse location is granted. Otherwise it asks for both and returns false;
     * the answer arrives later through the activity.
     */
    public static boolean hasPermissions(final Activity activity) {
        for (final String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION);
        return false;
    }
}
