/*
 * Converts a DeviceRaw into a Device by passing each of its thirteen single-letter fields to the
 * matching Device.Builder setter, then building the result.
 */
package com.elnezo.cuebiqsdk.sdk2.models.raw

import com.elnezo.cuebiqsdk.model.wrapper.Device

fun DeviceRaw.toDevice()
        = Device.Builder()
    .withBrand(a)
    .withIsGoogleAdvIDDisabled(e)
    .withManufacturer(g)
    .withModel(h)
    .withOsv(i)
    .withProduct(j)
    .withLocale(l)
    .withScreenSize(m)
    .withTimezone(n)
    .withTimezoneOffset(o)
    .withCarrierCode(s)
    .withUserAgent(t)
    .withCarrierName(x)
    .build()
