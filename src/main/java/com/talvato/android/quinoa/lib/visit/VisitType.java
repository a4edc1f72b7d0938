/*
 * Kinds of visit, each with a display description; fromName matches names case-insensitively, and
 * returns null for unknown or null names.
 */
package com.talvato.android.quinoa.lib.visit;

import java.util.Locale;

public enum VisitType {
    ARRIVAL("Arrival"),
    DEPARTURE("Departure"),
    FAKE("Fake");

    public final String description;

    VisitType(String description) {
        this.description = description;
    }

    public static VisitType fromName(String name) {
        try {
            return VisitType.valueOf(name.toUpperCase(Locale.US));
        } catch (Exception exception) {
            return null;
        }
    }
}
