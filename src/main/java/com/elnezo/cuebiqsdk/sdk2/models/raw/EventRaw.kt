/*
 * Holds one event in compact form, a name plus up to four optional fields, and offers a companion
 * invoke so callers can build one straight from a CEvent.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.sdk2.models.CEvent

// a: event name, b..e: event fields 1 to 4
data class EventRaw(val a: String, val b: String? = null, val c: String? = null, val d: String? = null, val e: String? = null) {
    companion object {
        operator fun invoke(event: CEvent): EventRaw {
            return EventRaw(event.name, event.event1, event.event2, event.event3, event.event4)
        }
    }
}
