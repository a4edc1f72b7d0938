package com.elnezo.cuebiqsdk.sdk2.models;

/**
 * Irrelevant is a third outcome beside Yes and No, so code that switches on Answer must handle it.
 */
public enum Answer {
    Yes,
    No,
    Irrelevant;
}
