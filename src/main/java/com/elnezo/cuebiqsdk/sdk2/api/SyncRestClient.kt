/*
 * Runs an OkHttp request on the calling thread and turns every outcome into a QTry, handing the
 * body text to a parser supplied by the caller. The steps run in this order: execute, reject
 * unsuccessful responses, require a body, read it as a string, then parse. The first failure stops
 * the chain.
 */
package com.elnezo.cuebiqsdk.sdk2.api

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.kotlinfeat.filterNotNull

import java.net.HttpURLConnection

import okhttp3.OkHttpClient
import okhttp3.Request

internal class SyncRestClient(private val client: OkHttpClient) : RestClient {

    /**
     * - the errors handled by this method are:
     *      - Exceptions while executing the call
     *      - Unsuccessful responses
     *      - Responses without a body
     *      - Exceptions while reading the response body
     */
    override fun <RawObject> executeSyncCall(
        request: Request,
        parseServerOutput: (String) -> QTry<RawObject, ElnezoError>
    ): QTry<RawObject, ElnezoError> =
        filterNotNull(
            QTry
                .catching({
                    // Any exception thrown while executing is reported as a network error with the
                    // HTTP 408 code, whatever caused it.
                    ElnezoError.network(ElnezoException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, it.message))
                }) { client.newCall(request).execute() }
                .filterOr({ response ->
                    ElnezoError.network(ElnezoException(response.code(), response.message())).also { response.close() }
                }) { response -> response.isSuccessful }
                .map(okhttp3.Response::body),
            ElnezoError.generic(ElnezoException("empty body"))
        )
            .flatMap { body ->
                QTry.catching({
                    // A failure while reading the body is also reported as a 408 network error.
                    // string() reads the body once and closes it.
                    ElnezoError.network(ElnezoException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, it.message))
                }) { body.string() }
            }.flatMap(parseServerOutput)
}
