/*
 * Serializes one event and its source into a StringWriter, with one overload for regular events
 * and one for high-frequency events.
 */
package com.talvato.android.quinoa.lib.events;

import java.io.StringWriter;

public interface IWriteEventItems {

    void write(StringWriter writer, ISourceEventData source, IHaveEventData event);

    void write(StringWriter writer, ISourceEventData source, IHaveHighFrequencyEventData event);
}
