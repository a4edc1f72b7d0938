/*
 * Fetches the caller's IP address from a fixed echo endpoint with a synchronous GET. buildRequest
 * forms the request. executeCall runs it through SyncRestClient, parses the body into EchoResponse
 * and converts that into an IpAddress model.
 */
package com.elnezo.cuebiqsdk.sdk2.api

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.ElnezoGsonParser
import com.elnezo.cuebiqsdk.sdk2.JsonParser
import com.elnezo.cuebiqsdk.sdk2.models.IpAddress
import com.elnezo.cuebiqsdk.utils.Utils
import com.elnezo.cuebiqsdk.model.raw.EchoResponse

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class SyncEchoClient(
    private val syncApiHelper: SyncRestClient,
    private val jsonParser: JsonParser
) {

    /**
     * If the URL or the request comes out null, the Elvis branch returns a Generic failure instead
     * of throwing.
     */
    private fun buildRequest(): QTry<Request, ElnezoError> =
        HttpUrl.Builder()
            .scheme("https")
            .host("api.vendor.example")
            .encodedPath("/bea/echo")
            .build()
            ?.let {
                Request.Builder().url(it).build()
            }
            ?.let { QTry.success<Request, ElnezoError>(it) }
            ?: QTry.failure<Request, ElnezoError>(ElnezoError.Generic(Exception("Unable to create request")))

    fun executeCall(): QTry<IpAddress, ElnezoError> =
        buildRequest().flatMap {
            // A parse failure from the JSON parser is returned as the error of the whole call.
            syncApiHelper.executeSyncCall(it) { jsonParser.fromJsonToObject(it, EchoResponse::class.java) }
        }.map { it.fromRawToModel() }

    companion object {
        @JvmStatic
        fun standard(httpClient: OkHttpClient): SyncEchoClient = SyncEchoClient(
            SyncRestClient(httpClient),
            ElnezoGsonParser(Utils.GSON)
        )
    }
}
