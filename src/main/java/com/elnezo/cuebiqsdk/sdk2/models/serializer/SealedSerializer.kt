/*
 * Wraps each value of a sealed hierarchy in an envelope object {"subtype": name, "body": payload}
 * so Gson can restore the right subclass. Each companion factory builds a new serializer holding a
 * map from names to subclasses. Writing takes the name from the value's own subtype property and
 * lets the context serialize the value as the body. Reading looks the subtype string up in the map
 * and asks the context to deserialize the body as that concrete class.
 */
package com.elnezo.cuebiqsdk.sdk2.models.serializer

import com.elnezo.cuebiqsdk.sdk2.models.Category
import com.elnezo.cuebiqsdk.sdk2.models.Coverage
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.elnezo.cuebiqsdk.sdk2.models.Location
import com.elnezo.cuebiqsdk.sdk2.models.RegulationStatus
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Generic serializer/deserializer for sealed classes marked with [JsonSerializable]
 */
internal class SealedSerializer<T : JsonSerializable> private constructor(
    private val subtypeMap: Map<String, KClass<out T>>
) : JsonSerializer<T>, JsonDeserializer<T> {

    companion object {
        /**
         * Reading and writing share both key names, so renaming either stops older stored JSON
         * from being read.
         */
        private const val subtypeProperty = "subtype"
        private const val bodyProperty = "body"

        /**
         * Returns the [SealedSerializer] for the [Category]
         */
        @JvmStatic
        fun forCategory(): SealedSerializer<Category> = SealedSerializer<Category>(
            mapOf(
                "location" to Category.Location::class,
                "event" to Category.Event::class,
                "both" to Category.Both::class
            )
        )

        /**
         * Returns the [SealedSerializer] for the [Coverage]
         */
        @JvmStatic
        fun forConsentCoverage(): SealedSerializer<Coverage> = SealedSerializer<Coverage>(
            mapOf(
                "closed" to Coverage.Closed::class,
                "open" to Coverage.Open::class
            )
        )

        /**
         * Returns the [SealedSerializer] for the [Location]
         */
        @JvmStatic
        fun forConsentLocation(): SealedSerializer<Location> = SealedSerializer(
            mapOf(
                "notRequested" to Location.NotRequested::class,
                "denied" to Location.Denied::class,
                "granted" to Location.Granted::class
            )
        )

        /**
         * Returns the [SealedSerializer] for the [Location.LocationUsageType]
         */
        @JvmStatic
        fun forConsentLocationUsage(): SealedSerializer<Location.LocationUsageType> = SealedSerializer(
            mapOf(
                "always" to Location.LocationUsageType.Always::class,
                "whenInUse" to Location.LocationUsageType.WhenInUse::class
            )
        )

        /**
         * Returns the [SealedSerializer] for the [GAID]
         */
        @JvmStatic
        fun forGAID(): SealedSerializer<GAID> = SealedSerializer(
            mapOf(
                "available" to GAID.Available::class,
                "unavailable" to GAID.Unavailable::class
            )
        )

        /**
         * Returns the [SealedSerializer] for a [RegulationStatus]
         */
        @JvmStatic
        fun forRegulationStatus(): SealedSerializer<RegulationStatus> = SealedSerializer(
            mapOf(
                "answered" to RegulationStatus.Answered::class,
                "neverAnswered" to RegulationStatus.NeverAnswered::class
            )
        )
    }

    /**
     * The alias comes from the item, not from subtypeMap, so a value can be written under a name
     * that reading does not recognise; a round trip needs the item's subtype to equal one of the
     * map's keys. A null item gives {"subtype": null, "body": null}.
     */
    private fun serializeWithSubtype(item: T?, context: JsonSerializationContext?, alias: String?): JsonElement {
        val jsonObject = JsonObject().also {
            it.addProperty(subtypeProperty, alias)
        }
        val body = (context ?: throw JsonParseException("No context found")).serialize(item)
        jsonObject.add(bodyProperty, body)
        return jsonObject
    }

    private fun deserializeBySubtype(
        json: JsonElement?,
        context: JsonDeserializationContext?,
        subtypes: Map<String, KClass<*>>
    ): T {
        // The cast throws if the element is not a JSON object.
        val jsonObject = json as JsonObject
        return with(jsonObject[subtypeProperty]) {
            // For example, with forConsentCoverage, {"subtype": "open", "body": {...}} selects
            // Coverage.Open, and the body is deserialized as that class; a name that is not in the
            // map throws a JsonParseException that names it.
            val subtype = this.asString ?: throw JsonParseException("No subtype key found")

            (subtypes[subtype] ?: throw JsonParseException("No type found for key: $subtype"))
                .let { (context ?: throw JsonParseException("No context found")).deserialize<T>(jsonObject[bodyProperty], it.java) }
        }
    }

    /**
     * typeOfT is ignored, and the target class comes only from the subtype name in the JSON.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): T = deserializeBySubtype(json, context, subtypeMap)

    override fun serialize(
        serializable: T?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = serializeWithSubtype(serializable, context, serializable?.subtype)
}
