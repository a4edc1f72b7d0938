package com.elnezo.cuebiqsdk.sdk2.regulation;

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError;
import com.elnezo.cuebiqsdk.kotlinfeat.QTry;

import kotlin.Unit;

/**
 * Keeps the regulation consent in step with the server when needed.
 */
public interface RegulationConsentServerSynchronization {
    /**
     * Returns Unit on success, including when no sync was needed.
     */
    QTry<Unit, ElnezoError> syncWithServerIfNeeded();
}
