/*
 * Holds two rules on Consent. One is a getter that turns coverage and regulation state into an
 * Answer. The other returns a Consent for a freshly read available GAID. It keeps the same
 * instance when nothing changed, so callers can compare by identity to spot real updates.
 */
@file:JvmName("ConsentKt")

package com.elnezo.cuebiqsdk.sdk2.models

internal val Consent.isCollectionAllowedByRegulation get() : Answer =
    when (coverage) {
        is Coverage.Closed -> Answer.Irrelevant
        is Coverage.Open ->
            when(coverage.applicability) {
                Applicability.Applicable -> regulation.isAccepted
                // When the regulation does not apply, a user who never answered counts as Yes.
                // Once answered, the stored acceptance decides.
                Applicability.NotApplicable ->
                    regulation.regulationStatus.let {
                        when(it) {
                            is RegulationStatus.NeverAnswered -> Answer.Yes
                            is RegulationStatus.Answered -> regulation.isAccepted
                        }
                    }
            }
    }


internal fun Consent.updatingConsentWithNewGAID(newGaid: GAID.Available): Consent {
    val gaid = this.gaid

    // Same identifier with the same status returns this. Same identifier with a new status swaps
    // only the GAID. Any other case, including a previous non-Available GAID, also resets
    // regulation through changeSentStatusIfPossibleTo(false).
    return when {
        gaid is GAID.Available && newGaid.gaid == gaid.gaid -> {
            if (newGaid.status == gaid.status)
                this
            else
                this.copy(gaid = newGaid)
        }
        else -> this.copy(
                gaid = newGaid,
                regulation = this.regulation.changeSentStatusIfPossibleTo(false))
    }

}
