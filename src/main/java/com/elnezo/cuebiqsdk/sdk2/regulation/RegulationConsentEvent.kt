package com.elnezo.cuebiqsdk.sdk2.regulation

import com.elnezo.cuebiqsdk.ElnezoSDK

/**
 * Represents a [ElnezoSDK.RegulationConsentFlow], the consent text and whether the user granted or not the consent
 */
data class RegulationConsentEvent(
    /**
     * Whether the user granted the consent
     */
    val granted: Boolean,
    /**
     * The [ElnezoSDK.RegulationConsentFlow]
     */
    val consentFlow: ElnezoSDK.RegulationConsentFlow,
    /**
     * The consent text
     */
    val consentText: String
)
