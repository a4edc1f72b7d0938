/*
 * Wraps the parser's fromJsonToObject and fromObjectToJson calls in QTry, so a thrown exception
 * comes back as a jsonParsingFailed or serializingObjectFailed error.
 */
package com.elnezo.cuebiqsdk.sdk2

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry

internal inline fun <reified S> JsonParser.fromJsonToObject(json: String): QTry<S, ElnezoError> {
    return QTry.catching({ ElnezoError.jsonParsingFailed(it) }) {
        fromJsonToObject<S>(json)
    }
}

internal inline fun <reified S> JsonParser.fromObjectToJson(value: S): QTry<String, ElnezoError>{
    return QTry.catching({ ElnezoError.serializingObjectFailed(it) }) {
        fromObjectToJson<S>(value)
    }
}
