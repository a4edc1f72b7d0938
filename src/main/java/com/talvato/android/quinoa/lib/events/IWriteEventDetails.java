/*
 * Writes an object's own fields into a JSON object that the caller has already opened and will
 * close.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;

public interface IWriteEventDetails {

    void writeDetails(JsonWriter writer);
}
