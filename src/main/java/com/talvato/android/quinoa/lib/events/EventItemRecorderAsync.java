/*
 * Queues record, rollover and close requests as messages on a handler and replays them on the
 * receiving side against an inner recorder, so the calling methods only enqueue. A counter rises
 * after each send and falls on each receive, tracking messages not yet handled. After passing on a
 * close, or a rollover that opens no new file, the receiver calls stopListeningForMessages.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.ImmediateMessageHandler;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asynchronous event data recorder which records every event
 */
public class EventItemRecorderAsync
        extends ImmediateMessageHandler<EventItemRecorderHandlerMessage>
        implements IRecordEventItems
{
    private static final Tracer TRACER = new Tracer("EventItemRecorderAsync");

    private static final int MAX_LOG_RAND_VALUE = 10;

    /**
     * Seeded from the current time. It is used only to sample which events get traced.
     */
    private static final Random LOG_RANDOM = new Random(System.currentTimeMillis());

    private final IRecordEventItems innerRecorder;

    /**
     * This counts messages sent minus messages received, close and rollover messages included.
     */
    private final AtomicInteger size;

    public EventItemRecorderAsync(final IRecordEventItems recorder)
    {
        super("EventDataRecorderHandler");

        innerRecorder = recorder;

        size = new AtomicInteger(0);
    }

    @Override
    public void closeFile()
    {
        sendMessage(EventItemRecorderHandlerMessage.CLOSE_FILE);
        size.incrementAndGet();
    }

    @Override
    public File getActiveFile()
    {
        // This reads the inner recorder directly, not through the queue, so the result can reflect
        // a file from before queued writes or rollovers have been applied.
        return innerRecorder.getActiveFile();
    }

    @Override
    public void onEventOccured(final ISourceEventData source, final IHaveEventData event)
    {
        sendMessage(new EventItemRecorderHandlerMessage(source, event));
        size.incrementAndGet();
    }

    @Override
    public void onEventOccurred(final ISourceEventData source, final IHaveHighFrequencyEventData event)
    {
        sendMessage(new EventItemRecorderHandlerMessage(source, event));
        size.incrementAndGet();
    }

    @Override
    public void rolloverFile(final boolean openNewFileAfterRollover)
    {
        // A first argument of true marks this message as a rollover rather than an event or a
        // close.
        sendMessage(new EventItemRecorderHandlerMessage(true, openNewFileAfterRollover));
        size.incrementAndGet();
    }

    public int size()
    {
        return size.get();
    }

    @Override
    protected void receiveMessage(final EventItemRecorderHandlerMessage msg)
    {
        size.decrementAndGet();

        if (msg.closeFile())
        {
            TRACER.trace("Close File");
            innerRecorder.closeFile();
            stopListeningForMessages();
        }
        else if (msg.rolloverFile())
        {
            TRACER.trace("Rollover File");
            innerRecorder.rolloverFile(msg.openNewFileAfterRollover());

            if (!msg.openNewFileAfterRollover())
            {
                stopListeningForMessages();
            }
        }
        else
        {
            // nextInt(10) yields 0 to 9, so only 0 and 1 pass: about 2 of every 10 events are
            // traced.
            if (LOG_RANDOM.nextInt(MAX_LOG_RAND_VALUE) < 2)
            {
                if (msg.getiHaveEventData() != null)
                {
                    TRACER.trace("Record event (" + msg.getSource().getName() + "): " + msg.getiHaveEventData());
                }
                else if (msg.getiHaveHighFrequencyEventData() != null)
                {
                    TRACER.trace("Record high frequency event (" + msg.getSource().getName() + "): " + msg.getiHaveHighFrequencyEventData());
                }
            }

            // Each event constructor sets exactly one of the two payloads, so only one branch
            // runs. A message with neither payload does nothing.
            if (msg.getiHaveEventData() != null)
            {
                innerRecorder.onEventOccured(msg.getSource(), msg.getiHaveEventData());
            }
            else if (msg.getiHaveHighFrequencyEventData() != null)
            {
                innerRecorder.onEventOccurred(msg.getSource(), msg.getiHaveHighFrequencyEventData());
            }
        }
    }
}
