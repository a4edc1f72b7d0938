package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.components.EventTypes;

/**
 * Turns one parsed event file into a single AnnotationResult.
 */
public interface VisitAnnotator {

    AnnotationResult annotate(ParsedEventFileData parsedEventFileData);

    /**
     * The event type that is the resulting annotated event
     */
    EventTypes getAnnotationEventType();
}
