package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * An event producer built from a config section. It is also the source of the events it hands to
 * its callbacks.
 */
public interface IControlComponentSourceEventProducers extends ISourceEventData {

    /**
     * Callbacks must be added before start(). InstalledAppsEventProducer emits its single event
     * during start.
     */
    void addCallback(IRecordEventData callback);

    void removeCallback(IRecordEventData callback);

    EventComponentStatuses getStatus();

    SensorComponentTypes getType();

    void start(QuinoaContext quinoaContext);

    void stop(QuinoaContext quinoaContext);
}
