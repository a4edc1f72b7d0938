/*
 * Turns an InfoRaw back into an Info, or returns null when the record holds neither events nor a
 * location. Which Category shape gets built depends on which of aa and d are present, and every
 * shape takes its timestamp from the seconds value e. Metadata is rebuilt from the matching
 * fields, with lastSeen turned from seconds back into a Date and one IP string picked from the two
 * slots.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.sdk2.extension.toMillis
import com.elnezo.cuebiqsdk.sdk2.models.Category
import com.elnezo.cuebiqsdk.sdk2.models.Coordinates
import com.elnezo.cuebiqsdk.sdk2.models.Info
import com.elnezo.cuebiqsdk.sdk2.models.IpAddress
import com.elnezo.cuebiqsdk.sdk2.models.Metadata
import java.util.Date

fun InfoRaw.toInfo(): Info? {
    // Order matters: the case with both present must be tested before the d-only and aa-only
    // cases, or a record with both would lose its events.
    val category = when {
        aa == null && d == null -> null
        // The location inside Both reuses the record timestamp e, because the raw form keeps only
        // one time for the whole record.
        aa != null && d != null -> {
            Category.Both(
                    location = Category.Location(
                            coordinates = Coordinates(
                                    latitude = d.c,
                                    longitude = d.d
                            ),
                            accuracy = d.b,
                            provider = d.a,
                            bearing = d.j,
                            speed = d.i,
                            timestamp = Date(e.toMillis())
                    ),
                    event = aa.map { it.toCEvent() }
            )
        }
        d != null -> {
            Category.Location(
                    coordinates = Coordinates(
                            latitude = d.c,
                            longitude = d.d
                    ),
                    accuracy = d.b,
                    provider = d.a,
                    bearing = d.j,
                    speed = d.i,
                    timestamp = Date(e.toMillis())
            )
        }
        // This branch is reached only when d is null, and each raw event is turned back into a
        // CEvent through toCEvent.
        aa != null -> {
            Category.Event(
                    eventList = aa.map { it.toCEvent() },
                    timestamp = Date(e.toMillis())
            )
        }
        else -> null
    }

    // n is preferred, and o is used only when n is null; only the string is passed on, not the
    // address type.
    val ipAddress = n ?: o

    // A null category short-circuits to null, so no Metadata is built. lastSeen cannot recover the
    // sub-second part that InfoRaw dropped when it divided by 1000.
    return category?.let {
        Info(category, Metadata(
                lastSeen = k?.run { Date(toMillis()) },
                debugMode = h,
                batteryLevel = f,
                dataConnectionType = j,
                isRoaming = l,
                isInBackground = i,
                ipAddress = ipAddress?.run { IpAddress(ipAddress) }
        ))
    }
}
