package com.elnezo.cuebiqsdk.sdk2.models;

/**
 * Two values only; code that switches on Applicability must cover both.
 */
public enum Applicability {
    Applicable,
    NotApplicable;
}
