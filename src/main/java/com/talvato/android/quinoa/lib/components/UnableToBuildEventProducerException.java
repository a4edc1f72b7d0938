package com.talvato.android.quinoa.lib.components;

/**
 * Thrown by a builder when the device cannot produce the events (no such sensor, no permission,
 * already collected). The section is skipped with a warning rather than traced as an error.
 */
public class UnableToBuildEventProducerException extends RuntimeException {

    /**
     * Unchecked, so builders can throw it from build without declaring it.
     */
    public UnableToBuildEventProducerException(String message) {
        super(message);
    }
}
