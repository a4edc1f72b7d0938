package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * Receives the events of a producer. Regular events come through onEventOccured (spelled with one
 * "r"), high frequency events through onEventOccurred.
 */
public interface IRecordEventData {

    /**
     * The two spellings are separate methods. Renaming either breaks every implementation and call
     * site, such as InstalledAppsEventProducer.start.
     */
    void onEventOccured(ISourceEventData source, IHaveEventData event);

    void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData event);
}
