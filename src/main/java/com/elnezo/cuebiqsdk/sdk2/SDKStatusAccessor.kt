/*
 * Adds modify, which reads the current SDKStatus, applies transform with it as receiver, and
 * returns whatever set reports.
 */
package com.elnezo.cuebiqsdk.sdk2

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.models.SDKStatus

internal fun SDKStatusAccessor.modify(transform: SDKStatus.() -> SDKStatus): QTry<Unit,ElnezoError> {
    return this.set(transform(this.get()))
}
