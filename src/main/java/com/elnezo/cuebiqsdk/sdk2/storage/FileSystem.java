package com.elnezo.cuebiqsdk.sdk2.storage;

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError;
import com.elnezo.cuebiqsdk.kotlinfeat.QTry;

import kotlin.Unit;

/**
 * Both operations report failure as a ElnezoError inside the returned QTry instead of throwing.
 */
public interface FileSystem {
    QTry<String, ElnezoError> read(String path);
    QTry<Unit,ElnezoError> write(String path, String content);
}
