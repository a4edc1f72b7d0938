package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;

/**
 * JobScheduler counterpart of ForegroundServiceDetectorGcmService: checks every hour whether the
 * travel and arrival foreground service should run, and starts or stops it.
 */
public class ForegroundServiceDetectorJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        new ForegroundServiceDetectorTask(getQuinoaContext()).doJob();
        // This logs true on every run, whatever doJob answered.
        logResultRecord(true);
        // No retry of this run is asked for.
        jobFinished(params, false);
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        // the job is not rescheduled when stopped
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        createPeriodicServiceScheduler().scheduleForegroundServiceDetector();
    }
}
