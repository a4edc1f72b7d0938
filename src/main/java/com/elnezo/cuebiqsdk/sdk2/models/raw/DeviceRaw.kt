/*
 * Flattens a Device into a short-keyed record of brand, model, OS, locale, timezone, screen and
 * carrier details, plus the advertising-id-disabled flag. The companion invoke lets callers write
 * DeviceRaw(device), which copies each Device property in constructor order. Every field except e
 * is nullable with a null default.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.model.wrapper.Device

/**
 * The companion invoke passes its arguments by position, so its argument order must match this
 * constructor.
 */
class DeviceRaw(
        // brand
        val a: String? = null,
        // device type
        val b: String? = null,
        // Google advertising id disabled
        val e: Boolean,
        // manufacturer
        val g: String? = null,
        // model
        val h: String? = null,
        // OS version
        val i: Int? = null,
        // product
        val j: String? = null,
        // locale
        val l: String? = null,
        // screen size
        val m: String? = null,
        // timezone
        val n: String? = null,
        // timezone offset
        val o: Int? = null,
        // carrier code
        val s: String? = null,
        // user agent
        val t: String? = null,
        // carrier name
        val x: String? = null
) {
    companion object {
        /**
         * Exposes invoke as a static method on DeviceRaw for Java callers.
         */
        @JvmStatic
        operator fun invoke(device: Device): DeviceRaw = DeviceRaw(
                device.brand,
                device.deviceType,
                device.googleAdvIDDisabled,
                device.manufacturer,
                device.model,
                device.osv,
                device.product,
                device.locale,
                device.screenSize,
                device.timezone,
                device.timezoneOffset,
                device.carrierCode,
                device.userAgent,
                device.carrierName
        )
    }
}
