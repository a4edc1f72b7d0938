package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.model.wrapper.Auth

data class AuthRaw(
        // app package name
        var b: String,
        // app version
        var c: String? = null,
        // app key
        var d: String,
        // Google advertiser id
        var f: String,
        // custom publisher id
        var j: String? = null
) {
    companion object {
        /**
         * Arguments are positional and must stay in field order b, c, d, f, j.
         */
        operator fun invoke(auth: Auth): AuthRaw = AuthRaw(
                auth.appPackageName,
                auth.appVersion,
                auth.appKey,
                auth.googleAdvertiserID,
                auth.customPublisherID
        )
    }
}
