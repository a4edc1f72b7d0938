package core

import android.content.IntentFilter

/** A receiver that says which broadcasts it takes, for registering it with that filter. */
interface ReceiverContract {
    /**
     * The filter the receiver is registered with; broadcasts outside it never reach the receiver.
     */
    val intentFilter: IntentFilter
}
