/*
 * Builds a synthetic visit at fixed coordinates that lasts TIME_DELTA_MS and ends at the given
 * time. It has a visit id from the configurator and two fresh event IDs, uses detect type
 * VERIFICATION, and is marked as visit type FAKE.
 */
package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitDetectorConfigurator;
import com.talvato.android.quinoa.lib.visit.VisitType;

public class FakeVisitGenerator
{
    /**
     * Thirty minutes in milliseconds; both the shift back and the visit length.
     */
    private static final long TIME_DELTA_MS = TimeConstants.MINUTE.numMs(30);
    public static final double RANDOM_LATITUDE = 34.055411;
    public static final double RANDOM_LONGITUDE = -118.249732;

    private EventItemIdGenerator eventItemIdGenerator;
    private final VisitDetectorConfigurator visitDetectorConfigurator;

    public FakeVisitGenerator(final EventItemIdGenerator eventItemIdGenerator
            , final VisitDetectorConfigurator visitDetectorConfigurator)
    {
        this.eventItemIdGenerator = eventItemIdGenerator;
        this.visitDetectorConfigurator = visitDetectorConfigurator;
    }

    public Visit generate(long startTimeEpoch)
    {
        // Example: an input of 1 800 000 ms becomes a start of 0 and an end of 1 800 000, so the
        // visit ends at the time passed in.
        startTimeEpoch = startTimeEpoch - TIME_DELTA_MS;

        final Visit fakeVisit = new Visit(
                visitDetectorConfigurator.getVisitId(),
                RANDOM_LATITUDE,
                RANDOM_LONGITUDE,
                0f,
                startTimeEpoch,
                startTimeEpoch + TIME_DELTA_MS,
                eventItemIdGenerator.generate(),
                eventItemIdGenerator.generate(),
                DetectType.VERIFICATION);

        fakeVisit.setVisitType(VisitType.FAKE);

        return fakeVisit;
    }
}
