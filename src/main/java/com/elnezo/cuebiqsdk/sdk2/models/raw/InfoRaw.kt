/*
 * Builds the compact InfoRaw record from an Info. The category decides whether the events list,
 * the location or both get filled, and metadata fields are copied across with time values reduced
 * to seconds. The companion invoke is the only way in, and @JvmStatic also exposes it as a static
 * method for Java callers.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.sdk2.extension.toSeconds
import com.elnezo.cuebiqsdk.sdk2.models.Category
import com.elnezo.cuebiqsdk.sdk2.models.Info
import com.elnezo.cuebiqsdk.sdk2.models.IpAddress
import com.elnezo.cuebiqsdk.sdk2.models.timestamp

data class InfoRaw(
        val aa: List<EventRaw>? = null, // events
        val d: GeoRaw? = null, // location
        val e: Long, // timestamp in seconds
        val f: Float? = null, // battery level
        val h: Boolean, // debug mode
        val j: String? = null, // data connection type
        val k: Long? = null, // last seen, in seconds
        val l: Boolean? = null, // roaming
        val n: String? = null, // IPv4 address
        val o: String? = null, // IPv6 address
        val i: Boolean? = null, // in background
        val p: Boolean? = null,
        val locationStatus: String? = null
    ) {
    companion object {
        @JvmStatic
        operator fun invoke(info: Info): InfoRaw {
            // Both start as null, so a branch that fills only one of them leaves the other null in
            // the result.
            var events: List<EventRaw>? = null
            var geoRaw: GeoRaw? = null

            // The when handles all three Category subtypes; for Both, the events and the location
            // come from its nested event list and location.
            when (info.category) {
                is Category.Event ->      events = info.category.eventList.map { EventRaw(it) }
                is Category.Location ->   geoRaw = GeoRaw(info.category)
                is Category.Both ->   {
                    events = info.category.event.map { EventRaw(it) }
                    geoRaw = GeoRaw(info.category.location)
                }
            }

            // The record time and lastSeen both end up in seconds; lastSeen uses integer division
            // by 1000, so 1,700 ms becomes 1 and the 700 ms are lost. At most one of n and o is
            // set, chosen by the address type, and a null address leaves both null.
            return InfoRaw(aa = events,
                    d = geoRaw,
                    e = info.category.timestamp.toSeconds(),
                    f = info.metadata.batteryLevel,
                    h = info.metadata.debugMode,
                    j = info.metadata.dataConnectionType,
                    k = info.metadata.lastSeen?.time?.div(1000),
                    l = info.metadata.isRoaming,
                    n = if (info.metadata.ipAddress?.type == IpAddress.IpType.V4) info.metadata.ipAddress.ip else null,
                    o = if (info.metadata.ipAddress?.type == IpAddress.IpType.V6) info.metadata.ipAddress.ip else null,
                    i = info.metadata.isInBackground,
                    locationStatus = info.metadata.locationStatus?.name)
        }
    }

}
