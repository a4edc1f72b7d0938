package com.talvato.android.quinoa.lib.heartbeat;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * GCM entry point of the heartbeat: each run logs one HEARTBEAT event with the device's state, see
 * HeartbeatJobService.
 */
public class HeartbeatGcmService extends BaseGcmTaskService {

    /**
     * Also the key under which both heartbeat services save their last execution time.
     */
    public static final String TAG = HeartbeatGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // Nothing to do
    }

    @Override
    public void destroyTask() {
        // Nothing to do
    }

    @Override
    public int runTask(TaskParams taskParams) {
        QuinoaContext quinoaContext = getQuinoaContext();
        boolean logged = getGeneralEventLogger().log(new HeartbeatEventDataBuilder().build(quinoaContext), false);
        // Saved whether or not the event was logged, so it marks that a run happened, not that it
        // succeeded.
        new ScheduledServiceManager(quinoaContext, new TimeHelper()).saveLastExecutionTime(TAG);
        // The result GcmNetworkManager sees depends only on whether the event was logged.
        return logged ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }
}
