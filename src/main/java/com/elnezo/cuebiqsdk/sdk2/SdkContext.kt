package com.elnezo.cuebiqsdk.sdk2

import android.content.Context
import android.content.SharedPreferences

class SdkContext(val context: Context) {

    private val sharedPref: SharedPreferences

    init {
        // Mode 0 is MODE_PRIVATE.
        sharedPref = context.getSharedPreferences("elnezo_preference", 0)
    }

    fun getAppKey(): String? {
        // Null when no app key has been stored yet.
        return sharedPref.getString("beaudience_appkey", null)
    }
}
