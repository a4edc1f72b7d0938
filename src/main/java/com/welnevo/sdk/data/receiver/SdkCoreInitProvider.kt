package com.welnevo.sdk.data.receiver

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Starts [SdkCore] with the application's context when the process starts (Android creates the
 * providers a manifest declares before any receiver runs); it serves no data.
 */
class SdkCoreInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The context is attached before onCreate runs. !! makes a null fail at start rather than
        // later.
        SdkCore.init(context!!)
        return true
    }

    /**
     * Every data call answers nothing; the provider exists only for onCreate.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
