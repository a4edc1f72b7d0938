/*
 * Reads the device's advertising ID and limit-ad-tracking flag and turns them into a GAID value.
 * It uses GAID.unavailable() when the lookup throws or yields a null. The QTry chain catches the
 * error, pairs the two fields, rejects nulls, logs, and then maps the result to a GAID.
 */
package com.elnezo.cuebiqsdk.sdk2

import android.content.Context
import com.elnezo.cuebiqsdk.ElnezoSDKImpl
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.kotlinfeat.filterNotNull
import com.elnezo.cuebiqsdk.sdk2.extension.zip
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.Executors

/**
 * Every call shares this executor, so concurrent lookups queue and run one at a time in submission
 * order.
 */
private val executorServiceForGAID = Executors.newSingleThreadExecutor()

internal fun getGoogleAID(context: Context): GAID {
    // Runs on a dedicated single-thread executor and blocks until the result is ready
    val task = {
        QTry.catching({ ElnezoError.gaidUnavailable(it) }) {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        }.map {
            zip(it?.id, it?.isLimitAdTrackingEnabled)
        }.filterNotNull(
            ElnezoError.foundNullValue()
        ).onSuccess {
            ElnezoSDKImpl.log("getGoogleAID -> GoogleAID: " + it.first + " isTrackingLimited: " + it.second)
        }.map {
            // The limit-ad-tracking flag alone picks the GAID status.
            GAID.available(it.first, GAID.Status.getGaidStatus(it.second))
        }.getOr {
            GAID.unavailable()
        }
    }
    return executorServiceForGAID.submit(
            task
    ).get()
}
