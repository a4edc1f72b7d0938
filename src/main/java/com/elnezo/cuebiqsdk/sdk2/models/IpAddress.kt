/*
 * Wraps an IP string in a V4 or V6 subclass picked by pattern, exposing the raw text and its type;
 * the companion invoke returns null when neither pattern matches.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.utils.Utils

internal sealed class IpAddress {

    private data class IpV4(val _ip: String) : IpAddress()

    private data class IpV6(val _ip: String) : IpAddress()

    enum class IpType {
        V4,
        V6
    }

    val ip: String
        get() = when (this) {
            is IpV4 -> _ip
            is IpV6 -> _ip
        }

    val type get() = when (this) {
        is IpV4 -> IpType.V4
        is IpV6 -> IpType.V6
    }

    companion object {
        @JvmStatic
        operator fun invoke(ip: String): IpAddress? = when {
            // The V4 pattern is tried first, so a string matching both patterns becomes IpV4.
            Utils.IPV4_PATTERN.matcher(ip).find() -> IpV4(ip)
            Utils.IPV6_PATTERN.matcher(ip).find() -> IpV6(ip)
            else -> null
        }
    }
}
