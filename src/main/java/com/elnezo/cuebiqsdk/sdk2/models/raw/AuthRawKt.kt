/*
 * Rebuilds an Auth from an AuthRaw by passing each short-named field to the matching builder
 * setter.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.model.wrapper.Auth

internal fun AuthRaw.toAuth() : Auth = Auth.Builder()
        .withAppKey(d)
        .withAppVersion(c)
        .withAppPackageName(b)
        .withGoogleAdvertiserID(f)
        .withCustomPublisherID(j)
        .build()
