package com.talvato.android.quinoa.lib.jobs;

import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Job ids come from the service class's canonical name, so each class has at most one one-shot and
 * one periodic id; scheduling again under an id replaces the job held there.
 */
public final class JobSchedulerTaskHelper {

    /**
     * No delay before a job may run
     */
    public static final long NO_DELAY = 0;

    /**
     * Subtracted from the class hashcode for periodic job ids, so a periodic job and a
     * one-shot job for the same class get different ids
     */
    private static final int CLASS_HASHCODE_TO_JOBID_PERIODIC_OFFSET = 1;

    private JobSchedulerTaskHelper() {
        // Prevents instantiation
    }

    static JobInfo buildDelayedTask(Class<? extends JobService> serviceComponent,
                             JobSchedulerTaskParams taskParams,
                             QuinoaContext quinoaContext) {
        String className = serviceComponent.getName();
        // Uses the periodic id, so a delayed job and a periodic job for the same class share one
        // id and scheduling either replaces the other.
        int jobId = getPeriodicJobid(serviceComponent);
        ComponentName componentName = new ComponentName(quinoaContext.getContext(), className);
        return new JobInfo.Builder(jobId, componentName)
                .setMinimumLatency(taskParams.getNewMinimumLatency())
                .setOverrideDeadline(taskParams.getNewOverrideDeadline())
                .setRequiredNetworkType(taskParams.getNewNetworkType())
                .setRequiresCharging(taskParams.requiresCharging())
                .setExtras(taskParams.getNewExtras())
                .build();
    }

    static JobInfo buildOneShotJobInfo(Class<? extends JobService> serviceComponent,
                                 PersistableBundle jobData,
                                 QuinoaContext quinoaContext,
                                 boolean requireNetwork,
                                 boolean requiresCharging) {
        int jobId = getOneShotJobid(serviceComponent);
        ComponentName componentName = new ComponentName(quinoaContext.getContext(), serviceComponent);
        // A minimum latency and deadline of 0 make the job eligible to run at once.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                .setMinimumLatency(NO_DELAY)
                .setOverrideDeadline(NO_DELAY)
                .setExtras(jobData);
        // When no network is required the network type stays at the JobInfo default of none.
        if (requireNetwork) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setRequiresCharging(requiresCharging);
        return builder.build();
    }

    static JobInfo buildPeriodicTask(Class<? extends JobService> serviceComponent,
                              JobSchedulerTaskParams taskParams,
                              QuinoaContext quinoaContext) {
        String className = serviceComponent.getName();
        int jobId = getPeriodicJobid(serviceComponent);
        ComponentName componentName = new ComponentName(quinoaContext.getContext(), className);
        // The override-deadline value is passed as the flex window of setPeriodic, not as a
        // deadline.
        return new JobInfo.Builder(jobId, componentName)
                .setPeriodic(taskParams.getNewPeriod(), taskParams.getNewOverrideDeadline())
                .setRequiredNetworkType(taskParams.getNewNetworkType())
                .setRequiresCharging(taskParams.requiresCharging())
                .setExtras(taskParams.getNewExtras())
                .build();
    }

    /**
     * Creates a one-shot jobId from a JobService class
     *
     * @param serviceComponent JobService class
     * @return conversion of {@link JobService} canonical class name to its hashcode
     */
    static int getOneShotJobid(Class<? extends JobService> serviceComponent) {
        // getCanonicalName is null for anonymous and local classes, which makes this throw.
        return serviceComponent.getCanonicalName().hashCode();
    }

    /**
     * Creates a periodic jobId from a JobService class
     * @param serviceComponent JobService class
     * @return hashcode of the {@link JobService} canonical class name, minus 1
     */
    static int getPeriodicJobid(Class<? extends JobService> serviceComponent) {
        // E.g. a name hash of 100 gives one-shot id 100 and periodic id 99; Integer.MIN_VALUE
        // wraps to Integer.MAX_VALUE.
        return serviceComponent.getCanonicalName().hashCode() - CLASS_HASHCODE_TO_JOBID_PERIODIC_OFFSET;
    }
}
