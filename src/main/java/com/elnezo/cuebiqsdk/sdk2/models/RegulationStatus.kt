/*
 * Models whether a regulation question was never answered or was answered with a grant or a denial
 * plus its metadata, and gives each case's subtype name for JSON serialization.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.models.serializer.JsonSerializable

sealed class RegulationStatus : JsonSerializable {

    /**
     * The when has to cover every sealed subclass, so adding a subclass without a name here fails
     * to compile.
     */
    override fun getSubtype(): String = when(this) {
        is NeverAnswered -> "neverAnswered"
        is Answered     -> "answered"
    }

    object NeverAnswered : RegulationStatus() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            return true
        }

        override fun hashCode(): Int { return javaClass.hashCode() }
    }
    data class Answered(
            val answerType: AnswerType,
            val metadata: RegulationMetadata
    ) : RegulationStatus()
    enum class AnswerType {
        Granted,
        Denied
    }

}
