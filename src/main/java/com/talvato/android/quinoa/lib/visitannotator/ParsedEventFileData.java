/*
 * Carries the result of parsing one event file: the events in line order, plus the visit and
 * correlation IDs taken from the last event that has details. It is the input that
 * VisitAnnotator.annotate works on. Its equals compares the event lists element by element through
 * EventFromFile.equals.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import java.util.List;

public class ParsedEventFileData {

    private List<EventFromFile> events;
    /**
     * 0 here, with null correlation IDs, means no parsed event had a details block, since
     * EventFileParser resets these values before each file.
     */
    private int visitId;
    private String correlationId;
    private String parentCorrelationId;

    public ParsedEventFileData(List<EventFromFile> events, int visitId, String correlationId, String parentCorrelationId) {
        this.events = events;
        this.visitId = visitId;
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ParsedEventFileData that = (ParsedEventFileData) o;

        if (visitId != that.visitId) {
            return false;
        }
        // List.equals requires the same size and order, so the same events in a different order
        // are not equal.
        if (events != null ? !events.equals(that.events) : that.events != null) {
            return false;
        }
        if (correlationId != null ? !correlationId.equals(that.correlationId) : that.correlationId != null) {
            return false;
        }
        return !(parentCorrelationId != null ? !parentCorrelationId.equals(that.parentCorrelationId) : that.parentCorrelationId != null);
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public List<EventFromFile> getEvents() {
        return events;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public int getVisitId() {
        return visitId;
    }

    @Override
    public int hashCode() {
        // Mixes the list's hash with each ID using 31, counting null as 0, over the same fields
        // that equals checks.
        int result = events != null ? events.hashCode() : 0;
        result = 31 * result + visitId;
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (parentCorrelationId != null ? parentCorrelationId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ParsedEventFileData{" +
                "events=" + events +
                ", visitId=" + visitId +
                ", correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                '}';
    }
}
