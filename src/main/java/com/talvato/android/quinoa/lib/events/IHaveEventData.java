/*
 * An event the JSON writer can serialize: capture and event times, a type, and detail writing both
 * with and without visit data.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.components.EventTypes;

import java.util.Date;

public interface IHaveEventData extends IWriteEventDetails {
    Date getCaptureTime();

    Date getEventTime();

    EventTypes getEventType();

    void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart);
}
