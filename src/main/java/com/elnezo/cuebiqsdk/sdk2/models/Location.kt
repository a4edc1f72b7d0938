/*
 * Models location permission as not requested, denied, or granted with a usage type, each case
 * reporting a subtype string for its JsonSerializable form.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.models.serializer.JsonSerializable

internal sealed class Location : JsonSerializable {

    object NotRequested : Location() {
        /**
         * Equality compares runtime classes, so any instance of this object's class equals the
         * singleton, not just the same reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return NotRequested::class.java == other?.javaClass
        }

        /**
         * The class hash keeps hashCode consistent with class-based equals.
         */
        override fun hashCode(): Int = NotRequested::class.java.hashCode()
    }

    object Denied : Location() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return Denied::class.java == other?.javaClass
        }

        override fun hashCode(): Int = Denied::class.java.hashCode()
    }

    data class Granted(val usageType: LocationUsageType) : Location()

    /**
     * The when is exhaustive over the sealed subclasses, so adding a case forces a new subtype
     * string here.
     */
    override val subtype: String
        get() = when (this) {
            is NotRequested -> "notRequested"
            is Denied -> "denied"
            is Granted -> "granted"
        }

    sealed class LocationUsageType : JsonSerializable {
        object Always : LocationUsageType() {
            /**
             * Equality is by runtime class, matching the other singleton cases.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                return Always::class.java == other?.javaClass
            }

            override fun hashCode(): Int = Always::class.java.hashCode()
        }

        data class WhenInUse(val shouldRequestAlways: Boolean) : LocationUsageType()

        override val subtype: String
            get() = when (this) {
                is Always -> "always"
                is WhenInUse -> "whenInUse"
            }
    }
}
