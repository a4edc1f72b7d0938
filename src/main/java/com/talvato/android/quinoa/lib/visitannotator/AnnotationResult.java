/*
 * Pairs an annotation status with the event item produced, if any, and compares results by both.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.components.BaseEventData;

public class AnnotationResult {

    private AnnotationStatus annotationStatus;
    private BaseEventData eventItem;

    /**
     * Rejects SUCCESS with IllegalStateException, because this constructor always leaves the item
     * null.
     */
    public AnnotationResult(AnnotationStatus annotationStatus) {
        if (annotationStatus == AnnotationStatus.SUCCESS) {
            throw new IllegalStateException("Cannot build AnnotationResult with SUCCESS status and null event item");
        }
        this.annotationStatus = annotationStatus;
    }

    /**
     * Performs no check, so any status, SUCCESS included, can be paired with any item, including
     * null.
     */
    public AnnotationResult(AnnotationStatus annotationStatus, BaseEventData eventItem) {
        this.annotationStatus = annotationStatus;
        this.eventItem = eventItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AnnotationResult that = (AnnotationResult) o;

        if (annotationStatus != that.annotationStatus) {
            return false;
        }
        // Items are compared with equals, and two null items count as equal.
        return !(eventItem != null ? !eventItem.equals(that.eventItem) : that.eventItem != null);
    }

    public AnnotationStatus getAnnotationStatus() {
        return annotationStatus;
    }

    public BaseEventData getEventItem() {
        return eventItem;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the multiplier 31, treating null as 0, so results that are
        // equal get equal hashes.
        int result = annotationStatus != null ? annotationStatus.hashCode() : 0;
        result = 31 * result + (eventItem != null ? eventItem.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AnnotationResult{" +
                "annotationStatus=" + annotationStatus +
                ", eventItem=" + eventItem +
                '}';
    }
}
