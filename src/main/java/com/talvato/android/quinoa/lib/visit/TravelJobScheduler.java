package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.BundleUtil;

import java.util.List;

/**
 * Schedules TravelLocationPullJobService runs. Periodic jobs alternate between the ids
 * PeriodicTravelJob0 and PeriodicTravelJob1. This lets a running job schedule its successor
 * without reusing its own id, because scheduling under the id of a running job stops that job.
 */
class TravelJobScheduler {

    private static final Tracer TRACER = new Tracer(TravelJobScheduler.class.getSimpleName());
    /**
     * Size of the periodic id pool. Indexes cycle 0, 1, 0 and so on.
     */
    private static final int MAX_JOB_IDS = 2;
    static final String IMMEDIATE_JOB_ID = "ImmediateTravelJob";
    static final String PERIODIC_JOB_ID_PREFIX = "PeriodicTravelJob";
    static final String JOB_INDEX_KEY = "travel_job_index_key";

    private final QuinoaContext quinoaContext;

    TravelJobScheduler(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Schedules the first periodic job to pull location data in the background
     */
    void schedule(long alarmIntervalMs, Bundle extras) {
        // copy the extras and add the job index before
        // creating the job corresponding to a job index
        Bundle updatedExtras = new Bundle(extras);
        // The first job always takes index 0. Copying leaves the caller's bundle unchanged.
        int jobIndex = 0;
        updatedExtras.putInt(JOB_INDEX_KEY, jobIndex);

        // create the job which will be scheduled

        long windowStart = calculateWindowStart(alarmIntervalMs);
        // For a 60000 ms interval the job runs between 30000 and 90000 ms from now.
        long windowEnd = calculateWindowEnd(alarmIntervalMs);
        JobInfo job = buildJob(PERIODIC_JOB_ID_PREFIX + jobIndex,
                windowStart,
                windowEnd,
                BundleUtil.toPersistableBundle(updatedExtras));

        // and finally schedule the newly-created job
        TRACER.trace("Scheduling job " + PERIODIC_JOB_ID_PREFIX + "_" + jobIndex + " to run between " + windowStart + "ms and " + windowEnd + "ms from now.");
        getJobScheduler().schedule(job);
    }

    /**
     * Reschedules the oldest job from the allowed pool of job ids to pull location data
     */
    void rescheduleSingleJob(PersistableBundle originalExtras) {
        // parse the extras from the original job,
        // and replace the job index
        PersistableBundle updatedExtras = new PersistableBundle(originalExtras);
        int originalJobIndex = originalExtras.getInt(JOB_INDEX_KEY, 0);
        // Index 0 becomes 1 and 1 becomes 0. A missing index counts as 0, so the next job uses
        // index 1.
        int jobIndex = (originalJobIndex + 1) % MAX_JOB_IDS;
        updatedExtras.putInt(JOB_INDEX_KEY, jobIndex);

        // recreate the job which will be scheduled using the oldest job id in the pool
        long alarmIntervalMs = originalExtras.getLong(VisitUtils.EXTRA_ALARM_INTERVAL_MS, VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS);
        // The interval is read from the job's own extras, and the alarm service default is used
        // when it is absent.
        long windowStart = calculateWindowStart(alarmIntervalMs);
        long windowEnd = calculateWindowEnd(alarmIntervalMs);
        JobInfo job = buildJob(PERIODIC_JOB_ID_PREFIX + jobIndex,
                windowStart,
                windowEnd,
                updatedExtras);

        // and finally schedule the newly-created job
        TRACER.trace("Scheduling job " + PERIODIC_JOB_ID_PREFIX + "_" + jobIndex + " to run between " + windowStart + "ms and " + windowEnd + "ms from now.");
        getJobScheduler().schedule(job);
    }

    /**
     * Zero latency and deadline let the job run as soon as possible. The fixed id means a second
     * call replaces a pending immediate job.
     */
    void scheduleImmediate(Bundle extras) {
        JobInfo job = buildJob(IMMEDIATE_JOB_ID,
                0,
                0,
                BundleUtil.toPersistableBundle(extras));
        getJobScheduler().schedule(job);
    }

    /**
     * Cancels every pending job of TravelLocationPullJobService, both periodic and immediate. Jobs
     * of other services are left alone.
     */
    void cancelAll() {
        JobScheduler jobScheduler = getJobScheduler();
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo: pendingJobs) {
            if (jobInfo.getService().getClassName().equals(TravelLocationPullJobService.class.getName())) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    /**
     * Jobs are not persisted, so none survive a reboot. They have no network, charging or idle
     * constraint.
     */
    private JobInfo buildJob(String id, long windowStart, long windowEnd, PersistableBundle extras) {
        return new JobInfo.Builder(convertIdToJobId(id), createComponent())
                .setMinimumLatency(windowStart)
                .setOverrideDeadline(windowEnd)
                .setPersisted(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setExtras(extras)
                .build();
    }

    JobScheduler getJobScheduler() {
        return quinoaContext.getJobScheduler();
    }

    int getImmediateJobId() {
        return convertIdToJobId(IMMEDIATE_JOB_ID);
    }

    /**
     * String.hashCode is fixed by the Java specification, so a name always maps to the same job
     * id. TravelLocationPullJobService relies on this to recognise the immediate job.
     */
    private int convertIdToJobId(String jobId) {
        return jobId.hashCode();
    }

    // the job may run anywhere from half the alarm interval earlier
    // to half the alarm interval later than the alarm interval itself
    private long calculateWindowStart(long alarmIntervalMs) {
        // Integer division applies: 1001 ms gives a window of 501 to 1501 ms, and an interval of 0
        // gives 0 to 0.
        return alarmIntervalMs - (alarmIntervalMs / 2);
    }

    private long calculateWindowEnd(long alarmIntervalMs) {
        return alarmIntervalMs + (alarmIntervalMs / 2);
    }

    private ComponentName createComponent() {
        return new ComponentName(quinoaContext.getContext(), TravelLocationPullJobService.class);
    }
}
