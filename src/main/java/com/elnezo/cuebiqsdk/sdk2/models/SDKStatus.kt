/*
 * Wraps the current Consent as the SDK status value.
 */
package com.elnezo.cuebiqsdk.sdk2.models

data class SDKStatus(
        val consent: Consent
)
