package com.talvato.android.quinoa.lib.visitannotator;

/**
 * How annotating one file went: the annotation event was made, the annotator had nothing to add,
 * or it failed and the file is tried again on a later run.
 */
public enum AnnotationStatus {
    SUCCESS,
    /**
     * Nothing to add. Unlike FAILED, the file is not tried again.
     */
    SKIP,
    FAILED
}
