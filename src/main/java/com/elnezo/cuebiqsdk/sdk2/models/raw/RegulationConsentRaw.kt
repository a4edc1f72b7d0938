/*
 * Flattens an answered regulation consent into a storable record: the names of the answer type and
 * consent flow, the consent text as Base64, and the consent date, plus app, SDK and OS versions
 * and locale passed in by the caller.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.sdk2.models.RegulationStatus
import java.util.Date

/**
 * linked to [RegulationStatus]
 */
data class RegulationConsentRaw(
    val consentStatus: String,
    val consentSource: String,
    val consentText: Base64String,
    val deviceTimestamp: Date,
    val appVersion: String,
    val sdkVersion: String,
    val osVersion: String,
    val locale: String
) {
    companion object {
        /**
         * Lets Java call RegulationConsentRaw.fromConsent directly, without going through
         * Companion.
         */
        @JvmStatic
        fun fromConsent(
            regulationConsent: RegulationStatus.Answered,
            appVersion: String,
            sdkVersion: String,
            osVersion: String,
            locale: String
        ): RegulationConsentRaw {
            // The timestamp is the date stored in the consent metadata, not the time this record
            // is built.
            return RegulationConsentRaw(
                consentStatus = regulationConsent.answerType.name,
                consentSource = regulationConsent.metadata.consentFlow.name,
                consentText = regulationConsent.metadata.consentText.toBase64(),
                deviceTimestamp = regulationConsent.metadata.date,
                appVersion = appVersion,
                sdkVersion = sdkVersion,
                osVersion = osVersion,
                locale = locale
            )
        }
    }
}
