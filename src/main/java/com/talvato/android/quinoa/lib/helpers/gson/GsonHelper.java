/*
 * Writes a JSON name/value pair only when the value is present, so absent fields are left out of
 * the output instead of being written as null.
 */
package com.talvato.android.quinoa.lib.helpers.gson;

import android.text.TextUtils;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class GsonHelper {

    private GsonHelper() {
    }

    public static void writeIfPresent(JsonWriter jsonWriter, String name, String value)
            throws IOException {
        // TextUtils.isEmpty treats both null and "" as absent, so an empty string is skipped too.
        if (!TextUtils.isEmpty(value)) {
            jsonWriter.name(name).value(value);
        }
    }

    public static void writeIfPresent(JsonWriter jsonWriter, String name, Integer value)
            throws IOException {
        if (value != null) {
            jsonWriter.name(name).value(value);
        }
    }

    public static void writeIfPresent(JsonWriter jsonWriter, String name, Long value)
            throws IOException {
        if (value != null) {
            jsonWriter.name(name).value(value);
        }
    }
}
