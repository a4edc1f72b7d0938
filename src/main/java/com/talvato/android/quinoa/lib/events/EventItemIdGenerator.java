package com.talvato.android.quinoa.lib.events;

import java.util.UUID;

/**
 * Class to generate the unique correlation ids for event items
 */
public class EventItemIdGenerator
{
    /**
     * To generate a unique identification string.
     *
     * @return unique ID generated.
     */
    public String generate()
    {
        // Each call returns a new random 36-character UUID string.
        return UUID.randomUUID().toString();
    }
}
