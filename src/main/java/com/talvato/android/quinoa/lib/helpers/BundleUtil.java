package com.talvato.android.quinoa.lib.helpers;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Converts job extras for JobScheduler, which only takes a PersistableBundle.
 */
public final class BundleUtil {

    private BundleUtil() {
    }

    /**
     * Copies the int, long, double, boolean and String values of the bundle, the types the SDK's
     * job extras use; values of any other type are left out. Never returns null: a null
     * bundle gives an empty one.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        PersistableBundle persistableBundle = new PersistableBundle();
        if (bundle == null) {
            return persistableBundle;
        }
        for (String key : bundle.keySet()) {
            // A key holding null matches none of the types below, so it is dropped.
            Object value = bundle.get(key);
            // Types are matched exactly, with no widening: a short, float or byte array value, for
            // example, is dropped.
            if (value instanceof Integer) {
                persistableBundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                persistableBundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                persistableBundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                persistableBundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                persistableBundle.putString(key, (String) value);
            }
        }
        return persistableBundle;
    }
}
