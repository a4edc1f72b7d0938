package com.elnezo.cuebiqsdk.sdk2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * _Current_ late init variable.
 * Holds the reference to [Global].
 *
 * Used as a single access point for all SDK's references
 */
internal lateinit var Current: Global

/**
 * checkSelfPermission needs API 23. isLocationPermissionGranted skips this call when apiLevel is
 * below M.
 */
@SuppressLint("NewApi")
internal fun Context.isGranted(permission: String): Boolean {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

@SuppressLint("InlinedApi")
internal fun Context.isLocationPermissionGranted(apiLevel: Int): Boolean {
    // Below M, permissions are granted at install time.
    if (apiLevel < Build.VERSION_CODES.M) { return true }
    if (apiLevel < Build.VERSION_CODES.Q) { return this.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) }
    // From Q on, either the background or the fine location permission counts as granted.
    return this.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) || this.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
}
