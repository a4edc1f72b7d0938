/*
 * Converts a TrackRequest to and from a compact raw form. Invoke builds the raw form by converting
 * each info entry, the auth and the device to their raw types, and toTrackRequest reverses this. A
 * missing auth or device stays null in both directions.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.model.wrapper.TrackRequest
import com.elnezo.cuebiqsdk.sdk2.models.InfoList
import com.elnezo.cuebiqsdk.utils.Utils

// The short property names are the JSON keys written by Gson.
data class TrackRequestRaw(
    val a: AuthRaw?,
    val b: DeviceRaw?,
    val c: List<InfoRaw>,
    val v: Int
) {

    companion object {
        /**
         * As an operator, invoke lets callers write TrackRequestRaw(trackRequest) like a
         * constructor.
         */
        @JvmStatic
        operator fun invoke(trackRequest: TrackRequest): TrackRequestRaw {
            return TrackRequestRaw(
                c = trackRequest.information.list.map { InfoRaw.invoke(it) },
                a = trackRequest.auth?.let { AuthRaw.invoke(it) },
                b = trackRequest.device?.let { DeviceRaw.invoke(it) },
                v = trackRequest.settingsVersion
            )
        }
    }

    override fun toString(): String {
        // Printing or logging this object outputs its JSON form with the short keys.
        return Utils.GSON.toJson(this, TrackRequestRaw::class.java)
    }
}

fun TrackRequestRaw.toTrackRequest(): TrackRequest {
    // mapNotNullTo drops entries whose toInfo returns null, so three raw entries with one null
    // result give a list of two.
    val information = InfoList(c
        .mapNotNullTo(ArrayList()) { infoRaw -> infoRaw.toInfo() })
    return TrackRequest().also {
        it.settingsVersion = v
        it.device = b?.toDevice()
        it.auth = a?.toAuth()
        it.information = information
    }
}
