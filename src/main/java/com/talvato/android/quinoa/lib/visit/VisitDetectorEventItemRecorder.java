/*
 * Serializes every call into a wrapped EventItemRecorderAutoClosable behind one lock, so closing,
 * rollover, active-file lookup and event writes never interleave. Each interface method takes the
 * lock and forwards its arguments unchanged to the inner recorder, returning its result where
 * there is one.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.events.EventItemRecorderAutoClosable;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

import java.io.File;

/**
 * A {@link IRecordEventItems} that wraps an existing {@link EventItemRecorderAutoClosable} and ensures
 * that records are made in a thread safe way
 */
public class VisitDetectorEventItemRecorder implements IRecordEventItems {

    private EventItemRecorderAutoClosable innerRecorder;

    public VisitDetectorEventItemRecorder(EventItemRecorderAutoClosable eventItemRecorderAutoClosable) {
        this.innerRecorder = eventItemRecorderAutoClosable;
    }

    /**
     * Static, so the lock is shared by every instance of this class: two wrappers around different
     * inner recorders still block each other.
     */
    private static final Object LOCK = new Object();

    @Override
    public void closeFile() {
        synchronized (LOCK) {
            innerRecorder.closeFile();
        }
    }

    @Override
    public File getActiveFile() {
        // Read under the lock too, so a caller never gets the file reference while a rollover or
        // close is part way through.
        synchronized (LOCK) {
            return innerRecorder.getActiveFile();
        }
    }

    @Override
    public void onEventOccured(ISourceEventData eventItem, IHaveEventData correlatedEvent) {
        synchronized (LOCK) {
            innerRecorder.onEventOccured(eventItem, correlatedEvent);
        }
    }

    @Override
    public void onEventOccurred(ISourceEventData eventItem, IHaveHighFrequencyEventData correlatedEvents) {
        synchronized (LOCK) {
            innerRecorder.onEventOccurred(eventItem, correlatedEvents);
        }
    }

    @Override
    public void rolloverFile(boolean force) {
        synchronized (LOCK) {
            innerRecorder.rolloverFile(force);
        }
    }
}
