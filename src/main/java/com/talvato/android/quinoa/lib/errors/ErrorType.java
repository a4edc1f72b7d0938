package com.talvato.android.quinoa.lib.errors;

/**
 * Severity of a traced error: ERROR for an unexpected behaviour the SDK survives, FATAL for an
 * uncaught throwable.
 */
public enum ErrorType
{
    ERROR,
    /**
     * The constant's name is stored and uploaded as the error's tag.
     */
    FATAL
}
