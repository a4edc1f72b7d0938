/*
 * Bundles an info list with auth and device data; only infoList can be reassigned.
 */
package com.elnezo.cuebiqsdk.sdk2.models

data class Buffer(
    var infoList: InfoList,
    val auth: Auth,
    val device: Device
)
