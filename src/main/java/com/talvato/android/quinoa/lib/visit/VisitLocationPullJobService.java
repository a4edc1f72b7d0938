package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobParameters;
import android.location.Location;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;

/**
 * The job that pulls one location for the visit detector, as the job's extras (a
 * VisitLocationRequest) say, and hands it to the detector. Scheduled periodically by
 * StationaryJobScheduler; TravelLocationPullJobService runs the travel pulls.
 */
public class VisitLocationPullJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        QuinoaContext quinoaContext = getQuinoaContext();
        // The job's extras are a PersistableBundle, which is why fromExtras takes a BaseBundle.
        VisitLocationRequest visitLocationRequest = VisitLocationRequest.fromExtras(params.getExtras());
        tracer.trace("Pulling location for " + visitLocationRequest);
        // This blocks for up to the request's expiration duration.
        Location location = new VisitLocationPull(quinoaContext,
                LocationClientHandlerV3.getInstance(),
                visitLocationRequest,
                params.getExtras().getLong(VisitLocationPull.EXTRA_REQUIRED_ACCURACY_M, 0)).take();
        // The next run is scheduled before the detector sees the location: a visit changes the
        // strategy, which cancels or replaces the next run.
        scheduleNextRun(params);
        VisitDetectorBuilder.build(quinoaContext).processLocation(location, visitLocationRequest.getDetectType());
        // A null location is still handed to the detector. Only the log tells that no fix came.
        logResultRecord(location != null);
        // False asks for no retry, so the periodic schedule brings the next run.
        jobFinished(params, false);
    }

    /**
     * A stopped pull is not retried: the next scheduled one follows.
     */
    @Override
    protected boolean stopWork(JobParameters params) {
        return false;
    }

    /**
     * Only reached on the legacy JobScheduler API (API 22-23), where the job pullers are not used;
     * the next run is scheduled after each pull by scheduleNextRun.
     */
    @Override
    protected void rescheduleSelf(JobParameters params) {
        tracer.trace("Next run scheduled after the pull.");
    }

    /**
     * The stationary job is periodic, so JobScheduler runs it again without being asked.
     */
    public void scheduleNextRun(JobParameters params) {
        tracer.trace("Periodic job, next run scheduled by JobScheduler.");
    }
}
