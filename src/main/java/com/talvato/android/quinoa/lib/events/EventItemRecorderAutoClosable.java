/*
 * Wraps another recorder so that each recorded event is followed at once by closing the file, all
 * on the calling thread. Rollover and active-file queries pass straight through to the inner
 * recorder.
 */
package com.talvato.android.quinoa.lib.events;

import java.io.File;

/**
 * Simple implementation which synchronously closes the log file after writing to it
 */
public class EventItemRecorderAutoClosable implements IRecordEventItems
{
    private IRecordEventItems innerRecorder;

    public EventItemRecorderAutoClosable(final IRecordEventItems eventItemRecorder)
    {
        this.innerRecorder = eventItemRecorder;
    }

    @Override
    public void closeFile()
    {
        innerRecorder.closeFile();
    }

    @Override
    public File getActiveFile()
    {
        return innerRecorder.getActiveFile();
    }

    @Override
    public void onEventOccured(final ISourceEventData source, final IHaveEventData event)
    {
        innerRecorder.onEventOccured(source, event);
        // If the inner recorder is EventItemRecorder, closing clears its loaded file. The next
        // event then reopens the file named in preferences and appends to it.
        closeFile();
    }

    @Override
    public void onEventOccurred(final ISourceEventData source, final IHaveHighFrequencyEventData event)
    {
        innerRecorder.onEventOccurred(source, event);
        closeFile();
    }

    @Override
    public void rolloverFile(final boolean openNewFileAfterRollover)
    {
        innerRecorder.rolloverFile(openNewFileAfterRollover);
    }
}
