/*
 * Holds device and session state. Only debugMode lacks a default, and LocationStatus has no
 * not-requested case, unlike Location.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import java.util.Date

internal data class Metadata(

        val lastSeen: Date? = null,
        val debugMode: Boolean,
        val batteryLevel: Float? = null,
        val dataConnectionType: String? = null,
        val isRoaming: Boolean? = null,
        val isInBackground: Boolean? = null,
        val ipAddress: IpAddress? = null,
        val locationStatus: LocationStatus? = null
) {
    enum class LocationStatus {
        WHEN_IN_USE,
        ALWAYS,
        DENIED
    }
}
