/*
 * Models collected data as a closed set: a location fix, a timestamped batch of events, or a
 * location paired with events. Each case reports a fixed subtype string for JsonSerializable.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.models.serializer.JsonSerializable
import java.util.Date

sealed class Category: JsonSerializable {
    data class Location(
        val coordinates: Coordinates,
        val accuracy: Float,
        val altitude: Double,
        val bearing: Float,
        val speed: Int,
        val timestamp: Date
    ): Category()

    data class Event(
        val eventList: List<CEvent>,
        val timestamp: Date
    ): Category() {

        /**
         * Equality compares only the event list and timestamp. The matching hashCode below keeps
         * equal events hash-equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // An instance of a different runtime class is never equal.
            if (javaClass != other?.javaClass) return false

            other as Event

            if (eventList != other.eventList) return false
            return timestamp == other.timestamp
        }

        override fun hashCode(): Int {
            var result = eventList.hashCode()
            result = 31 * result + timestamp.hashCode()
            return result
        }
    }

    data class Both(val location: Location, val event: List<CEvent>) : Category()

    /**
     * The when is exhaustive over the sealed class, so a new subtype will not compile until it
     * gets a string here.
     */
    override fun getSubtype(): String = when(this) {
        is Location -> "location"
        is Event -> "event"
        is Both -> "both"
    }
}
