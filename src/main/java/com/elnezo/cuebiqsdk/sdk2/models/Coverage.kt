/*
 * Models coverage as either Open, with an Applicability, or Closed, with a date. The subtype
 * string "open" or "closed" identifies the variant for JsonSerializable.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.models.serializer.JsonSerializable
import java.util.Date

internal sealed class Coverage : JsonSerializable {
    override val subtype: String
        get() = when(this) {
            is Open -> "open"
            is Closed -> "closed"
        }

    data class Open(val applicability: Applicability): Coverage(){
        /**
         * Equality ignores applicability, so Open(Applicable) equals Open(NotApplicable). hashCode
         * hashes only the class, which keeps it consistent with this equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            return true
        }
        override fun hashCode(): Int {
            return Open::class.java.hashCode()
        }
    }
    data class Closed(val requestNextAt: Date)  : Coverage()

}
