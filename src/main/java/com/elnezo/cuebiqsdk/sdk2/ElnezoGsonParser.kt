/*
 * Adapts a Gson instance to JsonParser, returning QTry results in place of thrown exceptions.
 */
package com.elnezo.cuebiqsdk.sdk2

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.api.ElnezoException
import com.google.gson.Gson

internal class ElnezoGsonParser(val gson: Gson) : JsonParser {
    override fun <S> fromJsonToObject(json: String, classType: Class<S>): QTry<S, ElnezoError> {
        // Empty input fails with a Generic error before Gson is called. Any exception Gson throws
        // while parsing becomes a parsing error.
        return QTry.success(json)
            .filterOr(
                { ElnezoError.Generic(ElnezoException("Gson parsing error")) },
                { it.isNotEmpty() }
            ).flatMap { _ ->
                QTry.catching(
                    errorFunc = { ElnezoError.parsing(it) },
                    fn = { gson.fromJson(json, classType) }
                )
            }

    }

    override fun <S> fromObjectToJson(obj: S, classType: Class<S>): QTry<String, ElnezoError> {
        // Passing classType makes Gson serialise by the declared type rather than obj's runtime
        // class.
        return QTry.catching(
            errorFunc = { ElnezoError.parsing(it) },
            fn = { gson.toJson(obj, classType) }
        )
    }
}
