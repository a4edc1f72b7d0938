package com.elnezo.cuebiqsdk.sdk2;

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError;
import com.elnezo.cuebiqsdk.kotlinfeat.QTry;
import com.elnezo.cuebiqsdk.sdk2.models.SDKStatus;

import kotlin.Unit;

public interface SDKStatusAccessor {
    SDKStatus get();
    /**
     * Success carries Unit; failure carries a ElnezoError instead of throwing.
     */
    QTry<Unit, ElnezoError> set(SDKStatus status);
}
