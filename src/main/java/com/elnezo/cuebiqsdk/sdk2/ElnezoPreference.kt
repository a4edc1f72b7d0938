/*
 * Stores SDK settings in a private SharedPreferences file, keyed by the names of enum constants.
 * The four key enums fix the type each key is read and saved as. Booleans, Ints and Longs use the
 * MIN_VALUE of their storage type as an "unset" marker, so saving null and reading a missing key
 * both give null. Every write goes through apply(), which updates memory at once and saves to disk
 * in the background.
 */
package com.elnezo.cuebiqsdk.sdk2

import android.content.Context
import android.content.SharedPreferences

internal class ElnezoPreference private constructor(private val sharedPreferences: SharedPreferences) {

    companion object {
        @JvmStatic
        fun fromContext(context: Context): ElnezoPreference {
            val preference = context.getSharedPreferences(
                "elnezo_preference",
                Context.MODE_PRIVATE
            )
            return ElnezoPreference(preference)
        }

        /**
         * Default list for clearPreference; a key added to an enum but not listed here survives a
         * full clear.
         */
        fun getAllKeys() = arrayListOf<AsKey>().apply {
            add(KeysInt.FLUSH_COUNTER)
            add(KeysInt.COUNTER_NEXT_FLUSH)
            add(KeysLong.COVERAGE_RETRY)
            add(KeysBool.GAID_DISABLE)
            add(KeysString.COVERAGE)
            add(KeysString.INFORMATION_LIST)
            add(KeysString.PACKAGE_NAME)
            add(KeysString.APP_KEY)
            add(KeysString.GAID)
            add(KeysString.APP_VERSION)
            add(KeysString.SETTINGS)
        }
    }

    /**
     * Enum constants satisfy name with their own identifier, so KeysString.GAID is stored under
     * "GAID". Two enums with a same-named constant would share one entry.
     */
    interface AsKey {
        val name: String
    }

    // region KEYS
    enum class KeysInt : AsKey {
        FLUSH_COUNTER,
        COUNTER_NEXT_FLUSH
    }

    enum class KeysLong : AsKey {
        COVERAGE_RETRY
    }

    enum class KeysBool : AsKey {
        GAID_DISABLE
    }

    enum class KeysString : AsKey {
        COVERAGE,
        INFORMATION_LIST,
        PACKAGE_NAME,
        APP_KEY,
        GAID,
        APP_VERSION,
        SETTINGS
    }

    // endregion


    // region DELETE

    fun clearKey(key: AsKey) {
        sharedPreferences.edit().remove(key.name).apply()
    }

    fun clearPreference(
        list: ArrayList<AsKey> = getAllKeys()
    ) {
        // All removals go into one editor and are applied together.
        sharedPreferences.edit().apply {
            for (item in list) {
                remove(item.name)
            }
        }.apply()
    }

    // endregion

    // region RETRIEVE
    fun retrieveBoolean(key: KeysBool): Boolean? {
        // Booleans are kept as ints: 1 for true, 0 for false and Int.MIN_VALUE for unset. Any
        // other nonzero int also reads as true.
        return sharedPreferences.getInt(key.name, Int.MIN_VALUE).let {
            if (it == Int.MIN_VALUE) null else it != 0
        }
    }

    fun retrieveInteger(key: KeysInt): Int? {
        // A stored Int.MIN_VALUE cannot be told apart from an absent key, so that value cannot be
        // kept as a real number.
        return sharedPreferences.getInt(key.name, Int.MIN_VALUE).let {
            if (it == Int.MIN_VALUE) null else it
        }
    }

    fun retrieveLong(key: KeysLong): Long? {
        return sharedPreferences.getLong(key.name, Long.MIN_VALUE).let {
            if (it == Long.MIN_VALUE) null else it
        }
    }

    fun retrieveString(key: KeysString): String? {
        return sharedPreferences.getString(key.name, null)
    }
    // endregion


    // region SAVE
    fun saveBoolean(key: KeysBool, bool: Boolean?) {
        val value = when (bool) {
            null -> Int.MIN_VALUE
            true -> 1
            false -> 0
        }
        sharedPreferences.edit().putInt(key.name, value).apply()
    }

    fun saveInteger(key: KeysInt, integer: Int?) {
        val value = integer ?: Int.MIN_VALUE
        sharedPreferences.edit().putInt(key.name, value).apply()
    }

    fun saveLong(key: KeysLong, long: Long?) {
        val value = long ?: Long.MIN_VALUE
        sharedPreferences.edit().putLong(key.name, value).apply()
    }

    fun saveString(key: KeysString, string: String?) {
        // A null string is passed to putString, which SharedPreferences treats as removing the
        // key.
        sharedPreferences.edit().putString(key.name, string).apply()
    }

    // endregion
}
