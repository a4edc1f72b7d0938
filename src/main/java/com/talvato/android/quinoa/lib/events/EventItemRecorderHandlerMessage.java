package com.talvato.android.quinoa.lib.events;

/**
 * Wrapper class for file rollover and writing event data requests
 */
public class EventItemRecorderHandlerMessage
{
    // Shared close-file request
    public static final EventItemRecorderHandlerMessage CLOSE_FILE = new EventItemRecorderHandlerMessage(true);

    private final ISourceEventData source;

    private final IHaveEventData iHaveEventData;

    private final IHaveHighFrequencyEventData iHaveHighFrequencyEventData;

    private final boolean closeFile;

    private final boolean rolloverFile;

    private final boolean openNewFileAfterRollover;

    /**
     * This constructor is private, so only CLOSE_FILE is built with it.
     */
    private EventItemRecorderHandlerMessage(boolean close)
    {
        source = null;
        iHaveEventData = null;
        iHaveHighFrequencyEventData = null;
        closeFile = close;
        rolloverFile = false;
        openNewFileAfterRollover = false;
    }

    /**
     * Write event
     *
     * @param source       The source of the event
     * @param iHaveEventData The event data to write
     */
    public EventItemRecorderHandlerMessage(final ISourceEventData source, final IHaveEventData iHaveEventData)
    {
        this.source = source;
        this.iHaveEventData = iHaveEventData;
        iHaveHighFrequencyEventData = null;
        closeFile = false;
        rolloverFile = false;
        openNewFileAfterRollover = false;
    }

    /**
     * Write high frequency event
     *
     * @param source       The source of the event
     * @param iHaveHighFrequencyEventData The event data to write
     */
    public EventItemRecorderHandlerMessage(final ISourceEventData source, final IHaveHighFrequencyEventData iHaveHighFrequencyEventData)
    {
        this.source = source;
        iHaveEventData = null;
        this.iHaveHighFrequencyEventData = iHaveHighFrequencyEventData;
        closeFile = false;
        rolloverFile = false;
        openNewFileAfterRollover = false;
    }

    /**
     * Rollover the log file
     *
     * @param rolloverFile             A boolean flag to indicate that the log file must be rolled over
     * @param openNewFileAfterRollover A boolean flag to indicate that a new file must be opened after the rollover
     */
    public EventItemRecorderHandlerMessage(final boolean rolloverFile, final boolean openNewFileAfterRollover)
    {
        this.source = null;
        this.iHaveEventData = null;
        this.iHaveHighFrequencyEventData = null;
        this.closeFile = false;
        this.rolloverFile = rolloverFile;
        this.openNewFileAfterRollover = openNewFileAfterRollover;
    }

    public boolean closeFile()
    {
        return closeFile;
    }

    public ISourceEventData getSource()
    {
        return source;
    }

    public IHaveEventData getiHaveEventData()
    {
        return iHaveEventData;
    }

    public IHaveHighFrequencyEventData getiHaveHighFrequencyEventData()
    {
        return iHaveHighFrequencyEventData;
    }

    public boolean openNewFileAfterRollover()
    {
        return openNewFileAfterRollover;
    }

    public boolean rolloverFile()
    {
        return rolloverFile;
    }
}
