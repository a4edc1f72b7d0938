package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobParameters;

/**
 * Job service that pulls travel locations and reschedules itself, unless it ran as the immediate job.
 */
public class TravelLocationPullJobService extends VisitLocationPullJobService {

    @Override
    public void scheduleNextRun(JobParameters params) {
        TravelJobScheduler travelJobScheduler = getTravelJobScheduler();
        // The immediate job runs once. Any other job schedules the next periodic job under the
        // alternate id, which keeps the chain going until cancelled.
        if (params.getJobId() == travelJobScheduler.getImmediateJobId()) {
            tracer.trace("No rescheduling since immediate job id.");
        } else {
            tracer.trace("Rescheduling job.");
            travelJobScheduler.rescheduleSingleJob(params.getExtras());
        }
    }

    TravelJobScheduler getTravelJobScheduler() {
        return new TravelJobScheduler(getQuinoaContext());
    }
}
