/*
 * Extension getters that extract the location (null for Event) and the timestamp from any
 * Category. Both takes its timestamp from its location.
 */
@file:JvmName("InfoKt")

package com.elnezo.cuebiqsdk.sdk2.models

import java.util.Date

internal val Category.location: Category.Location? get() =
    when(this) {
        is Category.Location -> this
        is Category.Both -> this.location
        is Category.Event -> null
    }

internal val Category.timestamp: Date get() =
    when(this) {
        is Category.Location -> this.timestamp
        is Category.Both -> this.location.timestamp
        is Category.Event -> this.timestamp
    }
