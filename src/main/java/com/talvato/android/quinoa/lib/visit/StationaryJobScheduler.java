package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.SenseJobRequest;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;

/**
 * Schedules the periodic VisitLocationPullJobService run that pulls locations while the device is
 * stationary. A periodic job runs again by itself, so one schedule keeps it going until
 * cancelled.
 */
class StationaryJobScheduler {

    private static final Tracer TRACER = new Tracer(StationaryJobScheduler.class.getSimpleName());
    static final String TAG = "StationaryLocationPullJob";

    private final QuinoaContext quinoaContext;

    StationaryJobScheduler(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * A pending job with the same interval is kept as it is (see SenseJobScheduler).
     */
    void schedule(long alarmIntervalMs, Bundle extras) {
        TRACER.trace("Scheduling stationary location pulls every " + alarmIntervalMs + " ms");
        SenseJobScheduler.buildForVisitDetector(quinoaContext).scheduleJob(new SenseJobRequest(
                alarmIntervalMs / 1000,
                true,
                VisitLocationPullJobService.class,
                null,
                TAG,
                false,
                false,
                extras));
    }

    /**
     * Cancels the pending jobs of VisitLocationPullJobService itself; the travel jobs of its
     * subclass are TravelJobScheduler's.
     */
    void cancel() {
        JobScheduler jobScheduler = quinoaContext.getJobScheduler();
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getService().getClassName().equals(VisitLocationPullJobService.class.getName())) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
    }
}
