package com.elnezo.cuebiqsdk.sdk2.api;

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError;
import com.elnezo.cuebiqsdk.kotlinfeat.QTry;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;

/**
 * responseMapper turns the response string into the result, or into a ElnezoError.
 */
public interface RestClient {
    <RawObject> QTry<RawObject, ElnezoError> executeSyncCall(Request request, Function1<? super String, ? extends QTry<RawObject, ElnezoError>> responseMapper);
}
