/*
 * Formats a high-frequency event as one CSV row: the event type value first, then the fields the
 * event writes itself, given the app context's visit data.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.CsvWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Event data writer for csv files
 */
public class EventItemWriterCsv implements IWriteEventItems
{
    @Override
    public void write(final StringWriter stringWriter, final ISourceEventData eventDataSource, final IHaveEventData iHaveEventData)
    {
        // Regular events are not supported here. Passing one throws, and EventItemRecorder catches
        // and traces that instead of writing a line.
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public void write(final StringWriter stringWriter, final ISourceEventData eventDataSource, final IHaveHighFrequencyEventData iHaveHighFrequencyEventData)
    {
        try
        {
            CsvWriter csvWriter = new CsvWriter(stringWriter);
            csvWriter.write(iHaveHighFrequencyEventData.getEventType().getValue());
            iHaveHighFrequencyEventData.writeDetails(csvWriter, eventDataSource.getAppContext().getVisitData());
            csvWriter.close();
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, because this override declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
