/*
 * Derives from a regulation status whether consent counts as accepted and whether it still needs
 * sending.
 */
package com.elnezo.cuebiqsdk.sdk2.models

internal data class RegulationConsent(val regulationStatus: RegulationStatus) {
    /**
     * Never answering yields No, the same as an explicit denial.
     */
    val isAccepted = when (regulationStatus) {
        is RegulationStatus.NeverAnswered -> Answer.No
        is RegulationStatus.Answered -> when (regulationStatus.answerType) {
            RegulationStatus.AnswerType.Granted -> Answer.Yes
            RegulationStatus.AnswerType.Denied -> Answer.No
        }
    }

    /**
     * Only an Answered status whose metadata is not yet sent needs sending.
     */
    val shouldSend = when (regulationStatus) {
        is RegulationStatus.NeverAnswered -> false
        is RegulationStatus.Answered -> !regulationStatus.metadata.sent
    }
}
