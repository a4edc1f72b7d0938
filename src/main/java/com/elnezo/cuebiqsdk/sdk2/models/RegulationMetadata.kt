/*
 * Holds the consent text, flow, sent flag and date of a regulation answer.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.ElnezoSDK
import java.util.Date

data class RegulationMetadata(
    val consentText: String,
    val consentFlow: ElnezoSDK.RegulationConsentFlow,
    val sent: Boolean,
    val date: Date
)
