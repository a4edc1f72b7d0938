/*
 * Keeps one model value in memory, mirrored to a named file as JSON. Construction reads and parses
 * the file, keeping the given default if either step fails. Writes serialize and store the value,
 * updating the in-memory copy only after the file write succeeds. The companion builds storages
 * for the GAID, the signal buffer and regulation consent.
 */
package com.elnezo.cuebiqsdk.sdk2.storage

import android.content.Context
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.ElnezoGsonParser
import com.elnezo.cuebiqsdk.sdk2.JsonParser
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.elnezo.cuebiqsdk.sdk2.models.InfoList
import com.elnezo.cuebiqsdk.sdk2.models.RegulationConsent
import com.elnezo.cuebiqsdk.sdk2.models.RegulationStatus
import com.elnezo.cuebiqsdk.utils.Utils

internal class CacheStorage<Model : Any>(defaultValue: Model,
                                private val fileName: String,
                                private val fileSystem: FileSystem,
                                private val jsonParser: JsonParser,
                                private val modelClassType: Class<Model>) : Storage<Model> {

    override val currentValue get() = _currentValue

    private var _currentValue: Model

    // starts from the default value, then replaces it with the stored one if it can be read
    init {
        _currentValue = defaultValue
        fileSystem.read(fileName)
                .flatMap { jsonParser.fromJsonToObject(it, modelClassType) }
                .onSuccess { _currentValue = it }
    }

    /**
     * Applies f to the cached value, not to a fresh read of the file.
     */
    override fun modify(f: (Model) -> Model): QTry<Unit, ElnezoError> =
            write(f(currentValue))

    override fun write(data: Model): QTry<Unit, ElnezoError> {

        // Relies on the model's equals, so an unchanged value is never serialized or rewritten.
        if (_currentValue == data) return QTry.success(Unit)

        // If serialization or the file write fails, that failure is returned and _currentValue
        // keeps its old value.
        return jsonParser.fromObjectToJson(data, modelClassType)
                .flatMap { fileSystem.write(fileName, it) }
                .onSuccess { _currentValue = data }
    }

    companion object {

        @JvmStatic
        fun gaid(context: Context) =
                CacheStorage(GAID.Unavailable, "gaid", ElnezoFileSystem(context), ElnezoGsonParser(Utils.GSON), GAID::class.java)

        /**
         * This method builds a [CacheStorage] instance that reads/writes to a file the Signal Buffer [InfoList]
         */
        @JvmStatic
        fun buffer(context: Context) =
                CacheStorage(InfoList(), "buffer", ElnezoFileSystem(context), ElnezoGsonParser(Utils.GSON), InfoList::class.java)

        /**
         * Defaults to NeverAnswered until a consent file has been read and parsed successfully.
         */
        @JvmStatic
        fun regulationConsent(context: Context) =
                CacheStorage(RegulationConsent(RegulationStatus.NeverAnswered), "regulation_consent", ElnezoFileSystem(context), ElnezoGsonParser(Utils.GSON), RegulationConsent::class.java)
    }
}
