/*
 * A high-frequency event with a long event time and a type, whose details are written as CSV
 * together with visit data.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public interface IHaveHighFrequencyEventData {

    long getEventTime();

    EventTypes getEventType();

    void writeDetails(CsvWriter csvWriter, EventVisitDataPart eventVisitDataPart);
}
