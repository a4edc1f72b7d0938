/*
 * Holds seven strings describing the device, app and SDK, and defines equality and hashing over
 * all seven, so two instances match only when every field matches.
 */
package com.elnezo.cuebiqsdk.sdk2.regulation

data class Requirements(
    val gaid: String,
    val packageName: String,
    val appVersion: String,
    val elnezoSDKVersion: String,
    val osVersion: String,
    val locale: String,
    val appKey: String
) {

    override fun equals(other: Any?) = when {
        this === other -> true
        // A null other has a null class and so compares unequal, which lets the cast below run
        // without a further type check.
        javaClass != other?.javaClass -> false
        else -> {
            other as Requirements

            when {
                gaid != other.gaid -> false
                packageName != other.packageName -> false
                appVersion != other.appVersion -> false
                elnezoSDKVersion != other.elnezoSDKVersion -> false
                osVersion != other.osVersion -> false
                locale != other.locale -> false
                appKey != other.appKey -> false
                else -> true
            }
        }
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order with multiplier 31, using the same seven fields as
        // equals so equal objects share a hash.
        var result = gaid.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + elnezoSDKVersion.hashCode()
        result = 31 * result + osVersion.hashCode()
        result = 31 * result + locale.hashCode()
        result = 31 * result + appKey.hashCode()
        return result
    }
}
