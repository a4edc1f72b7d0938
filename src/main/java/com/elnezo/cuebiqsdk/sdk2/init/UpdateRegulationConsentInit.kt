/*
 * Records the device's advertising ID in shared preferences, folds it into the stored consent
 * status, and then asks the regulation synchronizer to update the server if needed. The steps are
 * chained with QTry.flatMap. If the GAID is not Available, the call fails with
 * missingMandatoryParam and nothing is saved or synced. A failed status update also skips the
 * sync.
 */
package com.elnezo.cuebiqsdk.sdk2.init

import com.elnezo.cuebiqsdk.ElnezoSDKImpl
import com.elnezo.cuebiqsdk.gdpr.GDPRSharedPref
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.Global
import com.elnezo.cuebiqsdk.sdk2.SDKStatusAccessor
import com.elnezo.cuebiqsdk.sdk2.modify
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.elnezo.cuebiqsdk.sdk2.models.updatingConsentWithNewGAID
import com.elnezo.cuebiqsdk.sdk2.regulation.RegulationConsentServerSynchronization

class UpdateRegulationConsentInit(
    private val regulationSynchronization: RegulationConsentServerSynchronization,
    private val sdkStatusAccessor: SDKStatusAccessor,
    private val gdprSharedPref: GDPRSharedPref,
    private val global: Global
) {

    fun startUpdate(): QTry<Unit, ElnezoError> =
        ((global.gaid() as? GAID.Available)
            ?.let { QTry.success(it) }
            ?: QTry.failure(ElnezoError.missingMandatoryParam("GAID")))
            .flatMap { gaidModel ->
                gdprSharedPref.setIsGAIDDisabled(gaidModel.status != GAID.Status.Enabled)
                gdprSharedPref.saveGoogleAdvID(gaidModel.gaid)

                ElnezoSDKImpl.log("UpdateRegulationConsentInit -> check if GAID is modified, update regulation sent status if needed")
                sdkStatusAccessor.modify {
                    copy(
                        consent = consent.updatingConsentWithNewGAID(gaidModel)
                    )
                }
            }
            .flatMap {
                // Reached only after the consent has been updated with the new GAID.
                regulationSynchronization.syncWithServerIfNeeded()
            }
}
