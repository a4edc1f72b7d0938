/*
 * Reads and writes dates as UTC text for Gson through one shared formatter. deserialize parses the
 * text, then rebuilds the result as the Date, java.sql.Date, Timestamp or Time that Gson asked
 * for, keeping the same millisecond value.
 */
package com.elnezo.cuebiqsdk.sdk2.models.serializer

import com.elnezo.cuebiqsdk.sdk2.extension.UTC
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.sql.Time
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("unused")
internal class DateSerializer : JsonDeserializer<Date?>, JsonSerializer<Date?> {

    /**
     * The 'Z' is quoted, so it is matched as a literal letter; setting timeZone to UTC is what
     * makes the digits read and written as UTC.
     */
    private val formatter: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = UTC }

    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): Date = run {
        val date = (json as? JsonPrimitive)
            ?.asString
            ?.let { formatter.parse(it) }
            ?.let {
                // The requested type is compared by equality, so subclasses or generic types fall
                // into the else branch; for example, type Timestamp yields Timestamp(it.time) with
                // the parsed millis.
                when (type) {
                    Date::class.java ->
                        it
                    java.sql.Date::class.java ->
                        java.sql.Date(it.time)
                    Timestamp::class.java ->
                        Timestamp(it.time)
                    // plus a special case for the implementation in JDBC API
                    Time::class.java ->
                        Time(it.time)
                    else -> throw IllegalArgumentException("The type of Date is not correct: $type")
                }
            }
        // date is null only when json is not a JsonPrimitive.
        if (date != null) date else throw JsonParseException("Failed to parsing Date object")
    }

    /**
     * A null Date is written as JSON null rather than omitted.
     */
    override fun serialize(
        src: Date?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = run {
        (src?.let { formatter.format(src) })
            ?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
    }
}
