/*
 * Holds a visit's correlation id, parent correlation id and visit id, all fixed at construction.
 * It can write all three as fields into a JSON object the caller has already opened.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

public class EventVisitDataPart implements IWriteEventDetails {

    private static final Tracer TRACER = new Tracer(EventVisitDataPart.class.getSimpleName());

    private final String correlationId;
    private final String parentCorrelationId;
    private final long visitId;

    public EventVisitDataPart(String correlationId, String parentCorrelationId, long visitId) {
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.visitId = visitId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public long getVisitId() {
        return visitId;
    }

    /**
     * A visit counts only when both ids differ from "" and the visit id is not -1. A null id is
     * not equal to "", so it passes that check.
     */
    public boolean isInVisit() {
        return !"".equals(correlationId) && !"".equals(parentCorrelationId) && visitId != -1;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // Chained calls write three name/value pairs into whatever object is currently open on
            // the writer.
            writer.name("correlation_id").value(correlationId)
                    .name("parent_correlation_id").value(parentCorrelationId)
                    .name("visit_id").value(visitId);
        } catch (IOException ex) {
            // The error is traced and swallowed, so the enclosing object may be left with only
            // some of these fields.
            TRACER.traceError(ex);
        }
    }

}
