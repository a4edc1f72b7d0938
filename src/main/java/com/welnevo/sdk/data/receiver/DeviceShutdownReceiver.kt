/*
 * Listens for the device shutdown broadcast and calls SdkCore's shutdown hook, logging a warning
 * for any other action that arrives.
 */
package com.welnevo.sdk.data.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import core.BaseReceiver
import core.Logger
import core.ReceiverContract

class DeviceShutdownReceiver : BaseReceiver(), ReceiverContract {

    /**
     * Each read builds a new filter that matches only the shutdown action.
     */
    override val intentFilter: IntentFilter
        get() {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SHUTDOWN)
            return filter
        }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SHUTDOWN -> {
                Logger.info("DeviceShutdownReceiver", "Shutdown broadcast caught")
                SdkCore.instance().onDeviceShutdown()
            }

            else -> {
                // Other actions are only logged and never reach SdkCore.
                Logger.warning("DeviceShutdownReceiver", "Unknown intent action found - ${intent.action}")
            }
        }

    }
}
