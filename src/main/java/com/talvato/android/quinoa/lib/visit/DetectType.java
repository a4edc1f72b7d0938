/*
 * Two detection kinds with lenient parsing: fromName matches case-insensitively and returns null
 * for null or unknown input, and description gives the lower-case name.
 */
package com.talvato.android.quinoa.lib.visit;

import java.util.Locale;

public enum DetectType {
    LOCATION,
    VERIFICATION;

    public static DetectType fromName(String value) {
        DetectType detectType;
        try {
            detectType = valueOf(value.toUpperCase(Locale.US));
        } catch (Exception ex) {
            detectType = null;
        }

        return detectType;
    }

    public String description() {
        return name().toLowerCase(Locale.US);
    }
}
