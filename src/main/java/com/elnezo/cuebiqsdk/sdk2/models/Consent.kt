/*
 * Bundles GAID, location, coverage and regulation consent state into one immutable value.
 */
package com.elnezo.cuebiqsdk.sdk2.models

internal data class Consent(
        val gaid: GAID,
        val location: Location,
        val coverage: Coverage,
        val regulation: RegulationConsent)
