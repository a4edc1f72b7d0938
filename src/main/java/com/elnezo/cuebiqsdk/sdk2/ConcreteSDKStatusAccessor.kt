/*
 * Maps between an SDKStatus and two cache stores. get reads the stored GAID and regulation
 * consent, fills location as always granted and sets coverage as closed at current.date(); set
 * writes those same two fields back. Because get reads current, it throws if that lateinit has not
 * yet been assigned.
 */
package com.elnezo.cuebiqsdk.sdk2

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.models.Consent
import com.elnezo.cuebiqsdk.sdk2.models.Coverage
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.elnezo.cuebiqsdk.sdk2.models.Location
import com.elnezo.cuebiqsdk.sdk2.models.RegulationConsent
import com.elnezo.cuebiqsdk.sdk2.models.SDKStatus
import com.elnezo.cuebiqsdk.sdk2.storage.CacheStorage

internal data class ConcreteSDKStatusAccessor(
    private val gaidStorage: CacheStorage<GAID>,
    private val regulationConsentStorage: CacheStorage<RegulationConsent>
) : SDKStatusAccessor {

    override fun get(): SDKStatus {
        return SDKStatus(
            consent = Consent(
                gaid = gaidStorage.currentValue,
                location = Location.Granted(Location.LocationUsageType.Always),
                coverage = Coverage.Closed(current.date()),
                regulation = regulationConsentStorage.currentValue
            )
        )
    }

    /**
     * Both writes run as arguments before zipMerge sees them, so a failing GAID write does not
     * skip the regulation write. Any errors are merged into one, and success is reduced to Unit.
     */
    override fun set(sdkStatus: SDKStatus): QTry<Unit, ElnezoError> {
        return QTry.zipMerge(
            gaidStorage.write(sdkStatus.consent.gaid),
            regulationConsentStorage.write(sdkStatus.consent.regulation)
        ) { e1, e2 -> e1.merge(e2) }.flatMap { QTry.success(Unit) }
    }
}
