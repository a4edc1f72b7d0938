package com.elnezo.cuebiqsdk.sdk2.storage;

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError;
import com.elnezo.cuebiqsdk.kotlinfeat.QTry;

import kotlin.l_2;

/**
 * Both operations report failure as a ElnezoError inside the returned QTry instead of throwing.
 */
public interface FileSystem {
    QTry<String, ElnezoError> read(String path);
    QTry<l_2,ElnezoError> write(String path, String content);
}
