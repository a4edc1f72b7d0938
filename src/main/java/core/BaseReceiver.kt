package core

import android.content.BroadcastReceiver

/** Base of the SDK's broadcast receivers; Android hands each broadcast to the subclass's onReceive. */
abstract class BaseReceiver : BroadcastReceiver()
