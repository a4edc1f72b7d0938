/*
 * Sends job scheduling to one of three backends, chosen by the device SDK level: periodic
 * JobScheduler jobs, a delayed JobScheduler job used as the legacy path, or GCM Network Manager
 * tasks. The two SDK thresholds are fixed per builder, so the two builders can pick different
 * backends on the same device. GCM scheduling asks ScheduledServiceManager for a first-fire delay
 * and may add a one-off task ahead of the periodic one. The JobScheduler paths skip rescheduling
 * when an equivalent job is already pending. Instant runs use a one-shot job, or else start the
 * GCM task service directly.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.BundleUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * A class that abstracts scheduling of jobs to JobScheduler service (if available otherwise GCM Network Manager) and instant execution of jobs.
 * <br/>It should be instantiated using one of its builders e.g {@link #buildForPeriodicServices(QuinoaContext)}
 */
@TargetApi(24)
public class SenseJobScheduler {

    /**
     * In seconds, this is the smallest first-fire delay that earns a one-off GCM task. It is also
     * the divisor that sets the width of that task's window.
     */
    final static int GCM_TASK_START_WINDOW_MULTIPLIER = 5;

    private static final Tracer TRACER = new Tracer(SenseJobScheduler.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final GcmNetworkManager gcmNetworkManager;
    private final ScheduledServiceManager scheduledServiceManager;
    /**
     * SDK level from which periodic JobInfo jobs are used. Between minSdkVersionToUseJobScheduler
     * and this level, the legacy delayed-job path is used.
     */
    private final int minSdkVersionToUsePeriodicJobScheduler;
    private final int minSdkVersionToUseJobScheduler;

    SenseJobScheduler(final QuinoaContext quinoaContext, final GcmNetworkManager gcmNetworkManager,
                             final ScheduledServiceManager scheduledServiceManager, final int minSdkVersionToUseJobScheduler, final int minSdkVersionToUsePeriodicJobScheduler) {
        this.quinoaContext = quinoaContext;
        this.gcmNetworkManager = gcmNetworkManager;
        this.scheduledServiceManager = scheduledServiceManager;
        this.minSdkVersionToUseJobScheduler = minSdkVersionToUseJobScheduler;
        this.minSdkVersionToUsePeriodicJobScheduler = minSdkVersionToUsePeriodicJobScheduler;
    }

    /**
     * JobScheduler is used from API 22 and periodic jobs from API 24; older devices fall back to
     * GCM.
     */
    public static SenseJobScheduler buildForPeriodicServices(final QuinoaContext quinoaContext) {
        return new SenseJobScheduler(quinoaContext, quinoaContext.getGcmNetworkManager(), new ScheduledServiceManager(quinoaContext,
            new TimeHelper()), Build.VERSION_CODES.LOLLIPOP_MR1, Build.VERSION_CODES.N);
    }

    /**
     * Both thresholds are API 26, so the legacy path never applies. API 26 and up use periodic
     * jobs, and lower levels use GCM.
     */
    public static SenseJobScheduler buildForVisitDetector(final QuinoaContext quinoaContext) {
        return new SenseJobScheduler(quinoaContext, quinoaContext.getGcmNetworkManager(), new ScheduledServiceManager(quinoaContext,
            new TimeHelper()), Build.VERSION_CODES.O, Build.VERSION_CODES.O);
    }

    /**
     * GCM tasks are cancelled on every device. Where JobScheduler is available, both the one-shot
     * and the periodic job ids are cancelled too, so a job scheduled by any path is removed.
     */
    public void cancelJob(Class<? extends BaseJobService> jobServiceClass, Class<? extends BaseGcmTaskService> gcmTaskServiceClass) {
        gcmNetworkManager.cancelAllTasks(gcmTaskServiceClass);
        if(shouldUseAnyJobSchedulerApi()) {
            quinoaContext.getJobScheduler().cancel(JobSchedulerTaskHelper.getOneShotJobid(jobServiceClass));
            quinoaContext.getJobScheduler().cancel(JobSchedulerTaskHelper.getPeriodicJobid(jobServiceClass));
        }
    }

    /**
     * The legacy check runs first. Both JobScheduler branches need the SDK to be at least
     * minSdkVersionToUseJobScheduler; below that, GCM is used.
     */
    public void scheduleJob(SenseJobRequest senseJobRequest) {
        if(shouldUseLegacyJobSchedulerApi()) {
            scheduleJobWithLegacyJobSchedulerApi(senseJobRequest);
        } else if(shouldUseLatestJobSchedulerApi()) {
            scheduleJobWithLatestJobSchedulerApi(senseJobRequest);
        } else {
            scheduleJobWithGcmTask(senseJobRequest);
        }
    }

    /**
     * Schedules one GCM one-off task with a maximum delay of 5 seconds, which
     * scheduleOneoffGcmTask turns into a window of 4 to 5 seconds. The request has interval 0,
     * updateCurrent false and no job service class.
     */
    public void scheduleSingleGcmTask(Class<? extends BaseGcmTaskService> gcmTaskServiceClass, String tag, Bundle bundle, boolean requiredNetwork, boolean requiredCharging) {
        long minDelaySecs = GCM_TASK_START_WINDOW_MULTIPLIER;
        SenseJobRequest senseJobRequest = new SenseJobRequest(0, false, null, gcmTaskServiceClass, tag, requiredNetwork, requiredCharging, bundle);
        scheduleOneoffGcmTask(senseJobRequest, minDelaySecs);
    }

    /**
     * Does nothing below the JobScheduler threshold. Unlike triggerInstantly, it has no GCM
     * fallback.
     */
    public void scheduleSingleJob(Class<? extends BaseJobService> jobServiceClass, Bundle bundle, boolean requiredNetwork, boolean requiredCharging) {
        if(shouldUseAnyJobSchedulerApi()) {
            triggerInstantJob(jobServiceClass, bundle, requiredNetwork, requiredCharging);
        }
    }

    public boolean shouldUseAnyJobSchedulerApi() {
        return android.os.Build.VERSION.SDK_INT >= minSdkVersionToUseJobScheduler;
    }

    public boolean shouldUseLegacyJobSchedulerApi() {
        return android.os.Build.VERSION.SDK_INT >= minSdkVersionToUseJobScheduler && android.os.Build.VERSION.SDK_INT < minSdkVersionToUsePeriodicJobScheduler;
    }

    public void triggerInstantly(Class<? extends BaseJobService> jobServiceClass, Class<? extends BaseGcmTaskService> gcmTaskServiceClass, Bundle bundle,
                                 boolean requiredNetwork, boolean requiredCharging) {
        if(shouldUseAnyJobSchedulerApi()) {
            triggerInstantJob(jobServiceClass, bundle, requiredNetwork, requiredCharging);
        } else {
            triggerInstantGcmTask(gcmTaskServiceClass, bundle);
        }
    }

    /**
     * A firstFireSecs of -1, or any value under 5, adds no one-off task. The periodic task is
     * scheduled in every case.
     */
    private void scheduleGcmTaskService(SenseJobRequest senseJobRequest, long firstFireSecs) {
        long minDelaySecs = firstFireSecs;
        if(minDelaySecs >= GCM_TASK_START_WINDOW_MULTIPLIER) {
            scheduleOneoffGcmTask(senseJobRequest, firstFireSecs);
        }
        schedulePeriodicGcmTask(senseJobRequest);
    }

    private void scheduleJobWithGcmTask(SenseJobRequest senseJobRequest) {
        long firstFireSecs = scheduledServiceManager.computeFirstFireInSeconds(senseJobRequest.getTag(), senseJobRequest.getIntervalSecs());
        TRACER.trace("Scheduling " + senseJobRequest.getTag() + " GCM task to start in " + firstFireSecs + " secs from now at interval " + senseJobRequest.getIntervalSecs() + " secs");
        scheduleGcmTaskService(senseJobRequest, firstFireSecs);
    }

    /**
     * Period and override deadline both equal the interval in milliseconds. Network type is ANY
     * when the request needs network and NONE otherwise.
     */
    private void scheduleJobWithLatestJobSchedulerApi(SenseJobRequest senseJobRequest) {
        JobSchedulerTaskParams params = new JobSchedulerTaskParams();
        params.setNewPeriod(senseJobRequest.getIntervalMs());
        params.setNewOverrideDeadline(senseJobRequest.getIntervalMs());
        if(senseJobRequest.requiresNetwork()) {
            params.setNewNetworkType(JobInfo.NETWORK_TYPE_ANY);
        } else {
            params.setNewNetworkType(JobInfo.NETWORK_TYPE_NONE);
        }
        params.setRequiresCharging(senseJobRequest.requiresCharging());
        params.setNewExtras(BundleUtil.toPersistableBundle(senseJobRequest.getBundle()));
        JobInfo jobInfo = JobSchedulerTaskHelper.buildPeriodicTask(senseJobRequest.getJobServiceClass(), params, quinoaContext);
        JobInfo pendingJobInfo = quinoaContext.getJobScheduler().getPendingJob(jobInfo.getId());
        // A pending job with the same id and interval is left alone, so repeated calls do not
        // restart its period. With no pending job or a changed interval, schedule is called, which
        // replaces any job with that id.
        if(pendingJobInfo != null && pendingJobInfo.getIntervalMillis() == jobInfo.getIntervalMillis()) {
            TRACER.trace("Job " + pendingJobInfo.getService().getClassName() + " already scheduled with interval " + pendingJobInfo.getIntervalMillis() + "ms");
        } else {
            quinoaContext.getJobScheduler().schedule(jobInfo);
            TRACER.trace("Scheduling Job " + jobInfo.getService().getClassName() + " with latest JobScheduler API with interval " + jobInfo.getIntervalMillis() + "ms");
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SenseJobScheduler.class, senseJobRequest.getTag());
        }
    }

    private void scheduleJobWithLegacyJobSchedulerApi(SenseJobRequest senseJobRequest) {
        JobSchedulerTaskParams params = new JobSchedulerTaskParams();
        // Example: a 3,600,000 ms interval gives a minimum latency of 1,800,000 ms and a deadline
        // of 3,600,000 ms.
        params.setNewMinimumLatency(senseJobRequest.getIntervalMs() / 2);
        params.setNewOverrideDeadline(senseJobRequest.getIntervalMs()); // ensures execution if there are no network and charging conditions
        if(senseJobRequest.requiresNetwork()) {
            params.setNewNetworkType(JobInfo.NETWORK_TYPE_ANY);
        } else {
            params.setNewNetworkType(JobInfo.NETWORK_TYPE_NONE);
        }
        params.setRequiresCharging(senseJobRequest.requiresCharging());
        params.setNewExtras(BundleUtil.toPersistableBundle(senseJobRequest.getBundle()));
        JobInfo jobInfo = JobSchedulerTaskHelper.buildDelayedTask(senseJobRequest.getJobServiceClass(), params, quinoaContext);
        boolean alreadyScheduled = false;
        for(JobInfo pendingJob : quinoaContext.getJobScheduler().getAllPendingJobs()) {
            // A pending job counts as the same only if its id, minimum latency and deadline all
            // match.
            if(jobInfo.getId() == pendingJob.getId() && pendingJob.getMinLatencyMillis() == jobInfo.getMinLatencyMillis() && pendingJob.getMaxExecutionDelayMillis() == jobInfo.getMaxExecutionDelayMillis()) {
                alreadyScheduled = true;
                TRACER.trace("Job " + pendingJob.getService().getClassName() + " already scheduled with min latency " + pendingJob.getMinLatencyMillis() + "ms at deadline " + pendingJob.getMaxExecutionDelayMillis() + "ms");
                break;
            }
        }
        if(!alreadyScheduled) {
            TRACER.trace("Scheduling job " + jobInfo.getService().getClassName() + " with legacy JobScheduler API with min latency " + jobInfo.getMinLatencyMillis() + "ms at deadline " + jobInfo.getMaxExecutionDelayMillis() + "ms");
            // Cancels first so the old job with this id is dropped before the new one is
            // scheduled.
            quinoaContext.getJobScheduler().cancel(jobInfo.getId());
            quinoaContext.getJobScheduler().schedule(jobInfo);
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SenseJobScheduler.class, senseJobRequest.getTag());
        }
    }

    private void scheduleOneoffGcmTask(SenseJobRequest senseJobRequest, long maxDelaySecs) {
        // The window ends at maxDelaySecs and starts one fifth earlier, using integer division: 5
        // gives 4 to 5, and 12 gives 10 to 12.
        long minDelaySecs = maxDelaySecs - (maxDelaySecs / GCM_TASK_START_WINDOW_MULTIPLIER);
        OneoffTask task = GcmNetworkManagerHelper.buildDelayedOneoffTask(
            senseJobRequest.getGcmTaskServiceClass(),
            senseJobRequest.getTag(),
            senseJobRequest.getBundle(),
            minDelaySecs,
            maxDelaySecs,
            senseJobRequest.isUpdateCurrent(), senseJobRequest.requiresNetwork());
        gcmNetworkManager.schedule(task);
    }

    private void schedulePeriodicGcmTask(SenseJobRequest senseJobRequest) {
        PeriodicTask task = GcmNetworkManagerHelper.buildPeriodicTask(
            senseJobRequest.getGcmTaskServiceClass(),
            senseJobRequest.getTag(),
            senseJobRequest.getIntervalSecs(),
            senseJobRequest.isUpdateCurrent(), senseJobRequest.requiresNetwork(), senseJobRequest.getBundle());
        gcmNetworkManager.schedule(task);
    }

    private boolean shouldUseLatestJobSchedulerApi() {
        return android.os.Build.VERSION.SDK_INT >= minSdkVersionToUsePeriodicJobScheduler;
    }

    /**
     * Starts the GCM task service directly with ACTION_INSTANT_RUN and the bundle as extras,
     * without going through GcmNetworkManager.
     */
    private void triggerInstantGcmTask(Class<? extends BaseGcmTaskService> gcmTaskServiceClass, Bundle bundle) {
        Intent serviceIntent = quinoaContext.createIntent(gcmTaskServiceClass);
        serviceIntent.setAction(BaseGcmTaskService.ACTION_INSTANT_RUN);
        serviceIntent.putExtras(bundle);
        TRACER.trace("Triggering " + gcmTaskServiceClass.getSimpleName() + " instantly.");
        quinoaContext.startService(serviceIntent);
    }
    /**
     * Builds a one-shot JobInfo with the given network and charging constraints and hands it to
     * JobScheduler.
     */
    private void triggerInstantJob(Class<? extends BaseJobService> jobServiceClass, Bundle bundle, boolean needNetwork, boolean needCharging) {
        JobInfo jobInfo = JobSchedulerTaskHelper.buildOneShotJobInfo(jobServiceClass, BundleUtil.toPersistableBundle(bundle), quinoaContext, needNetwork, needCharging);
        TRACER.trace("Triggering " + jobInfo.getService().getClassName() + " instantly.");
        quinoaContext.getJobScheduler().schedule(jobInfo);
    }
}
