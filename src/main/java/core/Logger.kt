package core

import android.util.Log

/** The SDK's logging, through Android's log. */
object Logger {
    /**
     * The message string is built by the caller even when logcat filters this level out.
     */
    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }
}
