package com.talvato.android.quinoa.lib.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Asks Android whether the app holds a permission.
 */
public class PermissionUtils {

    public boolean isPermissionGranted(Context context, String permission) {
        // Before Android 6 a permission declared in the manifest is granted at install, so this
        // returns true for it.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
