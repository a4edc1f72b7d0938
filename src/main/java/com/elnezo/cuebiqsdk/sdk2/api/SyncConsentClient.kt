/*
 * Sends an answered regulation consent to the server as a synchronous POST and reports only
 * whether it succeeded. executeCall turns the consent and the app, SDK, OS and locale details into
 * a raw body. buildRequest serializes that body to JSON, adds the app key header and builds a URL
 * for this device and package. The RestClient then runs the request. A failure at any of these
 * steps stops the QTry chain and is returned as the error.
 */
package com.elnezo.cuebiqsdk.sdk2.api

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.ElnezoGsonParser
import com.elnezo.cuebiqsdk.sdk2.JsonParser
import com.elnezo.cuebiqsdk.sdk2.models.RegulationStatus
import com.elnezo.cuebiqsdk.sdk2.models.raw.RegulationConsentRaw
import com.elnezo.cuebiqsdk.utils.Utils

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

internal class SyncConsentClient(
    private val syncApiHelper: RestClient,
    private val jsonParser: JsonParser
) {

    /**
     * Each map step runs only if the step before it succeeded, so a JSON serialization failure is
     * returned unchanged and no request is built. gaid and packageName are added as
     * already-encoded path segments, and OkHttp splits them on each slash.
     */
    private fun buildRequest(
        rawRequest: RegulationConsentRaw,
        gaid: String,
        packageName: String,
        appKey: String
    ) =
        jsonParser.fromObjectToJson(rawRequest, RegulationConsentRaw::class.java)
            .map { json -> RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json) }
            .map { body ->
                Request.Builder()
                    .post(body)
                    .header("x-beintoo-auth", appKey)
            }
            .map { builder ->
                builder
                    .url(
                        HttpUrl.Builder()
                            .scheme("https")
                            .host("api.vendor.example")
                            .addEncodedPathSegments("devices/" + gaid + "/permissions/appspecific/platform/ANDROID/package/" + packageName)
                            .build()
                    )
                    .build()
            }

    fun executeCall(
        regulationConsent: RegulationStatus.Answered,
        gaid: String,
        packageName: String,
        appVersion: String,
        sdkVersion: String,
        osVersion: String,
        locale: String,
        appKey: String
    ): QTry<Unit, ElnezoError> =
        buildRequest(
            RegulationConsentRaw.fromConsent(
                regulationConsent,
                appVersion,
                sdkVersion,
                osVersion,
                locale
            ),
            gaid,
            packageName,
            appKey
        ).flatMap {
            // The response body is ignored, so any successful response becomes Unit.
            syncApiHelper.executeSyncCall(it) { QTry.success(Unit) }
        }

    companion object {
        /**
         * Builds a SyncRestClient over the given OkHttpClient and pairs it with the shared Gson
         * parser.
         */
        @JvmStatic
        fun standard(okHttpClient: OkHttpClient) =
            SyncConsentClient(
                SyncRestClient(okHttpClient),
                ElnezoGsonParser(Utils.GSON)
            )
    }
}
