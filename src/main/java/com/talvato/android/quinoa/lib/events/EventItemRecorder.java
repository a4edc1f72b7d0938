/*
 * Writes each event synchronously as one line into an EventItemFile. For each event it makes sure
 * a usable file is loaded, has the IWriteEventItems format the event into a StringWriter, then
 * appends that text plus a newline. Exceptions raised while formatting or appending are traced and
 * not rethrown.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Default implementation of an event data recorder which records every event
 */
public class EventItemRecorder implements IRecordEventItems
{
    private static final Tracer TRACER = new Tracer("EventItemRecorder");

    private EventItemFile eventItemFile;

    private final IWriteEventItems writer;

    public EventItemRecorder(final EventItemFile eventItemFile, final IWriteEventItems eventItemWriter)
    {
        this.eventItemFile = eventItemFile;
        this.writer = eventItemWriter;
    }

    /**
     * Loads the file named in preferences, or creates one, when none is loaded. It then rolls over
     * to a fresh file if there is no file, the file has vanished from disk, or the character count
     * has reached half the configured maximum byte size.
     */
    private void determineFileToWriteTo()
    {
        // write to the last file if it still exists
        if (!eventItemFile.isFileLoaded())
        {
            eventItemFile.loadExistingFileOrCreateNewFile();
        }

        if (eventItemFile.fileCanBeClosed())
        {
            rolloverFile(true);
        }
    }

    @Override
    public void closeFile()
    {
        try
        {
            eventItemFile.close();
        }
        catch (IOException e)
        {
            TRACER.traceError(e);
        }
    }

    @Override
    public File getActiveFile()
    {
        return eventItemFile != null ? eventItemFile.getFile() : null;
    }

    @Override
    public void onEventOccured(final ISourceEventData source, final IHaveEventData event)
    {
        this.determineFileToWriteTo();

        try
        {
            StringWriter stringWriter = new StringWriter();
            this.writer.write(stringWriter, source, event);
            this.eventItemFile.writeEntry(stringWriter.toString());
        }
        catch (Exception e)
        {
            TRACER.traceError(e);
        }
        catch (IncompatibleClassChangeError e)
        {
            // Wrap linkage errors so they can be traced
            TRACER.traceError(new Exception(e));
        }
    }

    /**
     * Unlike onEventOccured, this variant does not catch IncompatibleClassChangeError, so such an
     * error reaches the caller.
     */
    @Override
    public void onEventOccurred(final ISourceEventData source, final IHaveHighFrequencyEventData event)
    {
        this.determineFileToWriteTo();

        try
        {
            StringWriter stringWriter = new StringWriter();
            this.writer.write(stringWriter, source, event);
            this.eventItemFile.writeEntry(stringWriter.toString());
        }
        catch (Exception e)
        {
            TRACER.traceError(e);
        }
    }

    @Override
    public void rolloverFile(final boolean openNewFile)
    {
        try
        {
            eventItemFile.close();
        }
        catch (IOException e)
        {
            TRACER.traceError(e);
        }
        // createNewFile saves the new name to preferences before creating the file. With
        // openNewFile false, the file is created and then closed, so the next event reloads it by
        // name.
        eventItemFile.createNewFile(openNewFile);
    }
}
