/*
 * Immutable value holding the ad ID plus the package, app, SDK and OS version strings.
 */
package com.elnezo.cuebiqsdk.sdk2

data class StandardRequirements(
        val gaid: String,
        val packageName: String,
        val appVersion: String,
        val elnezoSDKVersion: String,
        val osVersion: String
)
