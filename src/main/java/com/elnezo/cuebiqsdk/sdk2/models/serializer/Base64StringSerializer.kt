/*
 * Converts a Base64String to and from a bare JSON string for Gson: serialize writes the value's
 * toString() as a primitive, and deserialize wraps the primitive's text in a new Base64String.
 */
package com.elnezo.cuebiqsdk.sdk2.models.serializer

import com.elnezo.cuebiqsdk.sdk2.models.raw.Base64String
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Base64 serializer
 */
internal class Base64StringSerializer : JsonSerializer<Base64String>,
    JsonDeserializer<Base64String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Base64String {
        // The cast throws for a null or non-primitive element, so objects and arrays are rejected
        // rather than mapped.
        return Base64String((json as JsonPrimitive).asString)
    }

    override fun serialize(
        src: Base64String,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(src.toString())
    }
}
