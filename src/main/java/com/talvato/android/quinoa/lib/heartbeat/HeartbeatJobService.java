package com.talvato.android.quinoa.lib.heartbeat;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * JobScheduler counterpart of HeartbeatGcmService: each run logs one HEARTBEAT event with the
 * device's state. The interval is GENERAL.HEARTBEAT's, applied by PeriodicServiceScheduler.
 */
public class HeartbeatJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        QuinoaContext quinoaContext = getQuinoaContext();
        // Same event and logging call as the GCM service, so both schedulers produce the same
        // HEARTBEAT record.
        boolean logged = getGeneralEventLogger().log(new HeartbeatEventDataBuilder().build(quinoaContext), false);
        // The GCM service's TAG is the tag its scheduling reads, so both services save under it.
        new ScheduledServiceManager(quinoaContext, new TimeHelper()).saveLastExecutionTime(HeartbeatGcmService.TAG);
        // Records the run's outcome, since JobScheduler takes no result code.
        logResultRecord(logged);
        // false: JobScheduler does not retry this run; the next heartbeat comes from
        // rescheduleSelf.
        jobFinished(params, false);
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        // Queues the next run at GENERAL.HEARTBEAT's interval.
        createPeriodicServiceScheduler().scheduleHeartbeat();
    }
}
