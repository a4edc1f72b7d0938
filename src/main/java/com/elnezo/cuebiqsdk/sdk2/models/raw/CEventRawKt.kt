/*
 * Copies EventRaw fields a through e, in order, into a new CEvent.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.sdk2.models.CEvent

internal fun EventRaw.toCEvent() : CEvent = CEvent(
        a,
        b,
        c,
        d,
        e
)
