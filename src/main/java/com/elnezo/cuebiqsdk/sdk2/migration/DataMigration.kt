/*
 * Converts a legacy GDPR compliance status into the new RegulationConsent model. All reads and
 * writes go through injected functions, so storage stays outside this code. Migration runs only
 * while the new consent is NeverAnswered and the legacy status is known. If the stored consent
 * then reads as Answered, later calls do nothing.
 */
package com.elnezo.cuebiqsdk.sdk2.migration

import com.elnezo.cuebiqsdk.ElnezoSDK
import com.elnezo.cuebiqsdk.ElnezoSDKImpl
import com.elnezo.cuebiqsdk.gdpr.GDPRStatusProvider.GDPRComplianceStatus
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.current
import com.elnezo.cuebiqsdk.sdk2.models.RegulationConsent
import com.elnezo.cuebiqsdk.sdk2.models.RegulationMetadata
import com.elnezo.cuebiqsdk.sdk2.models.RegulationStatus

/**
 * Migrates the old consent status of the previous SDK.
 * 1. If there was an explicit consent status, save it as Answered
 * 2. infer the value of isCollectionEnable
 */
fun migrationConsent(
    getRegulationConsent: () -> RegulationConsent,
    updateRegulationConsent: (RegulationConsent) -> QTry<Unit, ElnezoError>,
    getGDPRComplianceStatus: () -> GDPRComplianceStatus,
    updateCollectionEnableStatusForNonGDPRCountry: (Boolean) -> Unit
) {
    if (
        getRegulationConsent().regulationStatus is RegulationStatus.NeverAnswered &&
        getGDPRComplianceStatus() != GDPRComplianceStatus.UNKNOWN
    ) {
        // From here on, the legacy status is ACCEPTED, REFUSED or another known value, never
        // UNKNOWN.
        ElnezoSDKImpl.log("migrationConsent -> old explicit consent was given as ${getGDPRComplianceStatus().name} and migration is needed")

        // Collection stays enabled unless the old answer was REFUSED. For example, ACCEPTED gives
        // true and REFUSED gives false.
        updateCollectionEnableStatusForNonGDPRCountry(
            (getGDPRComplianceStatus() == GDPRComplianceStatus.REFUSED).not()
        )

        updateRegulationConsent(
            RegulationConsent(
                RegulationStatus.Answered(
                    answerType = when (getGDPRComplianceStatus()) {
                        // Only ACCEPTED becomes Granted; REFUSED and any other known status become
                        // Denied.
                        GDPRComplianceStatus.ACCEPTED -> RegulationStatus.AnswerType.Granted
                        else -> RegulationStatus.AnswerType.Denied
                    },
                    metadata = RegulationMetadata(
                        sourcePartnerIdentifier = "",
                        flow = ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE,
                        methodCallbackUsed = false,
                        answerDate = current.date()
                    )
                )
            )
        )
    }
}
