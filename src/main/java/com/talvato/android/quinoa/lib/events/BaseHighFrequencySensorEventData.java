/*
 * Holds the event type and event time that every high-frequency sensor event carries. Subclasses
 * supply the rest of the interface, such as the details written after the type in a CSV row.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.EventTypes;

/**
 * EventData from accelerometer and other high frequency event types
 */
public abstract class BaseHighFrequencySensorEventData implements IHaveHighFrequencyEventData
{
    private EventTypes eventType;

    private long eventTime;

    public BaseHighFrequencySensorEventData(final EventTypes eventType, final long eventTime)
    {
        this.eventType = eventType;
        this.eventTime = eventTime;
    }

    @Override
    public long getEventTime()
    {
        return eventTime;
    }

    @Override
    public EventTypes getEventType()
    {
        return eventType;
    }
}
