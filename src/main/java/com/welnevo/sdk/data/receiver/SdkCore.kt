package com.welnevo.sdk.data.receiver

import android.content.Context
import android.content.SharedPreferences

/**
 * The core of the welnevo SDK, as far as this app holds it: it keeps its state in its own
 * SharedPreferences and records when the device shut down, so the next start of the process can read it.
 */
class SdkCore private constructor(context: Context) {

    /**
     * applicationContext, so the singleton holds no Activity or other short-lived context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun onDeviceShutdown() {
        // commit rather than apply: the write is on disk before the call returns, as the process
        // may end soon after a shutdown.
        preferences.edit().putLong(KEY_LAST_SHUTDOWN, System.currentTimeMillis()).commit()
    }

    companion object {
        const val PREFERENCES = "welnevo_sdk_core"
        const val KEY_LAST_SHUTDOWN = "last_device_shutdown"

        @Volatile
        private var instance: SdkCore? = null

        /** Called once at process start by [SdkCoreInitProvider]. */
        @JvmStatic
        fun init(context: Context) {
            // A second init replaces the instance. @Volatile makes the new one visible to other
            // threads.
            instance = SdkCore(context)
        }

        @JvmStatic
        fun instance(): SdkCore = instance ?: throw IllegalStateException("SdkCore is not initialised")
    }
}
