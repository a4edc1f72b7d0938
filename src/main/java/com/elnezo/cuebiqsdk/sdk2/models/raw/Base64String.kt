/*
 * Wraps text treated as Base64, which is either checked against BASE64_PATTERN or produced by
 * encoding a plain string. Equality, hashing and toString all use the encoded text.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import android.util.Base64
import java.nio.charset.Charset

class Base64String private constructor(
    val base64Text: String
) {
    companion object {
        /**
         * Returns null instead of throwing when the text does not match the pattern.
         */
        operator fun invoke(text: String): Base64String? =
                if (BASE64_PATTERN.matcher(text).matches()) Base64String(text) else null

        fun fromString(text: String): Base64String {
            // Encodes with NO_WRAP, so the result has no line breaks.
            val bytes = text.toByteArray(Charset.defaultCharset())
            return Base64String(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Base64String

        if (base64Text != other.base64Text) return false

        return true
    }

    override fun hashCode(): Int { return base64Text.hashCode() }

    override fun toString(): String { return base64Text }
}
