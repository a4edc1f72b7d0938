/*
 * Maps an alert-type name to a stored int defaults value, falling back to DEFAULT_ALL.
 */
package com.talvato.android.quinoa.lib.notifications;

import java.util.Locale;

enum NotificationAlertType {
    DEFAULT_ALL(-1),
    DEFAULT_LIGHTS(4),
    DEFAULT_SOUND(1),
    DEFAULT_VIBRATE(2);

    private int defaults;

    NotificationAlertType(final int defaults) {
        this.defaults = defaults;
    }

    public static NotificationAlertType fromName(final String name) {
        // Matching is case-insensitive through US upper-casing, so 'sound' gives DEFAULT_SOUND; an
        // unknown or null name throws inside the try and yields DEFAULT_ALL.
        try {
            return NotificationAlertType.valueOf(name.toUpperCase(Locale.US));
        } catch (Exception e) {
            return NotificationAlertType.DEFAULT_ALL;
        }
    }

    public int getDefaults() {
        return defaults;
    }
}
