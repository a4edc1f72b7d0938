/*
 * Maps IpAddress to and from a JSON object that holds the address under a single "ip" key.
 */
package com.elnezo.cuebiqsdk.sdk2.models.serializer

import com.elnezo.cuebiqsdk.sdk2.models.IpAddress
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class IpAddressSerializer : JsonSerializer<IpAddress>, JsonDeserializer<IpAddress> {

    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): IpAddress {
        // The element must be an object, or the cast throws.
        return IpAddress((element as JsonObject).get("ip").asString)
    }

    override fun serialize(address: IpAddress?, type: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonObject().apply {
            // With a null address, addProperty stores JSON null, giving {"ip": null}.
            addProperty("ip", address?.ip)
        }
    }
}
