/*
 * Reads the stored app key from private shared preferences, which are opened once at construction.
 * It returns null when no key was ever saved.
 */
package com.elnezo.cuebiqsdk.sdk2

import android.content.Context
import android.content.SharedPreferences

class SdkContext(val context: Context) {

    private val sharedPref: SharedPreferences

    init {
        sharedPref = context.getSharedPreferences("elnezo_preference", Context.MODE_PRIVATE)
    }

    fun getAppKey(): String? {
        return sharedPref.getString("beaudience_appkey", null)
    }
}
