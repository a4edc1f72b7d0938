/*
 * Keeps an immutable history of Info readings, ordered by lastUpdateTime. appendingInfo returns a
 * new list in which a reading near the last located entry is merged into it rather than added.
 * needIpCall uses that same last located entry to decide whether an IP lookup is due.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.extension.zip
import java.util.Date

internal data class InfoList(
        val list: List<Info> = listOf()) {

    /**
     * Returns true only if ipCallLimit is non-zero and the last located info is within radius, has
     * no IP address, and is at least ipCallInterval seconds old. For example, 10:00:00 to 10:05:00
     * is 300 s, which meets an interval of 300.
     */
    fun needIpCall(
            other: Coordinates,
            newLocationDate: Date,
            radius: Int,
            ipCallLimit: Int,
            ipCallInterval: Long): Boolean {


        if (ipCallLimit == 0)
            return false
        else {
            val last = getLastInfoWithLocation()
            return if (last?.isInfoNear(other, radius) == true) {
                if (last.hasIpAddress()) {
                    false
                } else {
                    val lastSeenTime = last.timestamp
                    val elapsedSeconds = (newLocationDate.time - lastSeenTime.time) / 1000
                    elapsedSeconds >= ipCallInterval
                }
            } else
                false
        }
    }


    private fun getLastInfoWithLocation(): Info? =
            list.lastOrNull{ it.hasLocation() }

    private fun isCoordinatesNear(coordinates: Coordinates, radius: Int): Boolean {
        return getLastInfoWithLocation()?.isInfoNear(coordinates, radius) ?: false
    }

    val first: Info get() {
        return list.first()
    }

    val last: Info get() {
        return list.last()
    }

    fun appendingInfo(
            acquiredInfo: Info,
            maxSize: Int,
            radius: Int): InfoList {
        val newList = list.toMutableList() /* MutableList<Info> */

        // Yields the last located info together with its coordinates, or null when the list has no
        // location.
        val lastLocationInfoZippedWithCoordinates =
                getLastInfoWithLocation()?.let {
                    it.zip(it.category.location?.coordinates) }
        // if is in radius zipped > same id -> update -> new list
        // else -> add
        // if list.size > maxSize, drops the older one

        fun isInRadius(): Info? = lastLocationInfoZippedWithCoordinates?.let {
            if (acquiredInfo.isInfoNear(it.second, radius))
                it.first
            else
                null
        }

        // A near match is removed and replaced by the merged result. Otherwise the acquired info
        // is appended as is.
        val infoUpdated = isInRadius()?.let {
            newList.remove(it) // copy list, remove last, add new updated
            it.updateInfo(acquiredInfo)
        } ?: acquiredInfo

        newList.add(infoUpdated)

        if (newList.size > 1)
            newList.sortBy { it.lastUpdateTime }

        // After sorting, takeLast keeps the newest maxSize entries. With maxSize 3, four entries
        // lose the oldest.
        return InfoList(newList.takeLast(maxSize))
    }

}
