/*
 * Pairs a Category reading with device Metadata and merges a newer reading into an existing one.
 * updateInfo is the entry point. It rejects older input, merges only when both sides carry a
 * location, and combines metadata field by field. getNewCategory and getFinalAccuracy then
 * reconcile the categories. The time that orders readings is lastUpdateTime, which prefers
 * metadata.lastSeen.
 */
package com.elnezo.cuebiqsdk.sdk2.models

internal data class Info(
        val category: Category,
        val metadata: Metadata) {

    /**
     * Takes the second accuracy only when the coordinates are identical and it is smaller. For
     * example, 20 and 10 at the same point gives 10. A different point always keeps l1's accuracy.
     */
    private fun getFinalAccuracy(l1: Category.Location, l2: Category.Location): Float {
        return if ( l1.coordinates == l2.coordinates && l2.accuracy < l1.accuracy )
            l2.accuracy
        else
            l1.accuracy
    }

    /**
     * The receiver's location keeps its own coordinates and timestamp, and only its accuracy may
     * change. When both are Both, the event lists are concatenated. If either side is an Event,
     * the category stays unchanged.
     */
    private fun getNewCategory(otherCategory: Category): Category =
            when(val cat = category) {
                is Category.Location ->
                    when(otherCategory) {
                        is Category.Location -> cat.copy(accuracy = getFinalAccuracy(cat, otherCategory))
                        is Category.Both -> Category.Both(cat.copy(accuracy = getFinalAccuracy(cat, otherCategory.location)), otherCategory.event)
                        is Category.Event -> category
                    }
                is Category.Both ->
                    when(otherCategory) {
                        is Category.Location -> cat.copy(location = cat.location.copy(accuracy = getFinalAccuracy(cat.location, otherCategory)))
                        is Category.Both -> Category.Both(
                                cat.location.copy(accuracy = getFinalAccuracy(cat.location, otherCategory.location)),
                                (cat.event + otherCategory.event))
                        is Category.Event -> category
                    }
                is Category.Event -> category
            }

    /**
     * Falls back to the category timestamp until a merge has set lastSeen.
     */
    val lastUpdateTime get() = metadata.lastSeen ?: category.timestamp

    val timestamp get() = category.timestamp

    fun hasIpAddress() = metadata.ipAddress != null

    fun hasLocation() = when(category) {
        is Category.Location -> true
        is Category.Both -> true
        is Category.Event -> false
    }

    /**
     * Event-only categories are never near. The distance in metres counts as near when it is at
     * most radius.
     */
    fun isInfoNear(coordinates: Coordinates, radius: Int): Boolean = category.location?.let {
        coordinates.distance(it.coordinates) <= radius } ?: false

    fun updateInfo(acquiredInfo: Info): Info {
        // Older input is ignored. An equal time passes, because before is strict.
        return if (acquiredInfo.lastUpdateTime.before(lastUpdateTime))
            this
        else when {
            // If either side lacks a location, a newer reading is still dropped and this is
            // returned.
            this.hasLocation() && acquiredInfo.hasLocation() -> {
                val timestamp = acquiredInfo.category.timestamp // Date
                // Each metadata field prefers the acquired non-null value and otherwise keeps the
                // existing one.
                val metadataBatteryLevel = acquiredInfo.metadata.batteryLevel ?: metadata.batteryLevel
                val metadataDataConnectionType = acquiredInfo.metadata.dataConnectionType ?: metadata.dataConnectionType
                val metadataIsRoaming = acquiredInfo.metadata.isRoaming ?: metadata.isRoaming
                val metadataIsInBackground = acquiredInfo.metadata.isInBackground ?: metadata.isInBackground
                val metadataIpAddress = acquiredInfo.metadata.ipAddress ?: metadata.ipAddress
                val metadataLocationStatus = acquiredInfo.metadata.locationStatus ?: metadata.locationStatus

                // Setting lastSeen to the acquired timestamp moves lastUpdateTime forward for
                // later ordering and merges.
                val newMetadata = metadata.copy(
                        lastSeen = timestamp,
                        batteryLevel = metadataBatteryLevel,
                        dataConnectionType = metadataDataConnectionType,
                        isRoaming = metadataIsRoaming,
                        isInBackground = metadataIsInBackground,
                        ipAddress = metadataIpAddress,
                        locationStatus = metadataLocationStatus
                )

                this.copy(
                        metadata = newMetadata,
                        category = getNewCategory(acquiredInfo.category)
                )
            }
            else -> this
        }
    }
}
