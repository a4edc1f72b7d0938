/*
 * Immutable helpers for RegulationConsent. updateRegulationConsent builds a new Answered status
 * dated by current.date() with sent set to false. It replaces the consent only when nothing was
 * answered before or the answer, text or flow changed. Because a replacement starts unsent,
 * shouldSend turns true after each real change. Callers can then record delivery with
 * changeSentStatusIfPossibleTo.
 */
@file:JvmName("RegulationConsentKt")

package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.ElnezoSDK
import com.elnezo.cuebiqsdk.sdk2.current

/**
 * NeverAnswered has no metadata to mark, so it is returned unchanged whatever sent is.
 */
internal fun RegulationConsent.changeSentStatusIfPossibleTo(sent: Boolean): RegulationConsent =
        when (this.regulationStatus) {
            is RegulationStatus.NeverAnswered -> this
            is RegulationStatus.Answered -> this.copy(
                    regulationStatus = this.regulationStatus.copy(
                        metadata = this.regulationStatus.metadata.copy(
                            sent = sent
                        )
                    )
            )
        }

private fun RegulationStatus.Answered.representsDifferentConsentValue(
        newAnsweredStatus: RegulationStatus.Answered
): Boolean {
    val beforeMetadata = metadata
    val newMetadata = newAnsweredStatus.metadata

    // Date and sent are not compared, so an identical re-answer keeps the earlier date and sent
    // flag.
    return answerType != newAnsweredStatus.answerType ||
        beforeMetadata.consentText != newMetadata.consentText ||
        beforeMetadata.consentFlow != newMetadata.consentFlow
}

internal fun RegulationConsent.updateRegulationConsent(
    accepted: Boolean,
    consentFlow: ElnezoSDK.RegulationConsentFlow,
    consentText: String
): RegulationConsent {
    val newAnsweredStatus = RegulationStatus.Answered(
        answerType = if (accepted) {
            RegulationStatus.AnswerType.Granted
        } else {
            RegulationStatus.AnswerType.Denied
        },
        metadata = RegulationMetadata(
            consentText = consentText,
            consentFlow = consentFlow,
            sent = false,
            date = current.date()
        )
    )

    // Any first answer replaces NeverAnswered, even a denial.
    val shouldReplaceConsent = when (regulationStatus) {
        is RegulationStatus.NeverAnswered -> true
        is RegulationStatus.Answered -> regulationStatus.representsDifferentConsentValue(newAnsweredStatus)
    }

    // Returning the same instance means an unchanged answer is not marked for sending again.
    return if (shouldReplaceConsent) {
        RegulationConsent(regulationStatus = newAnsweredStatus)
    } else {
        this
    }
}
