package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * GcmNetworkManager entry point of the foreground service detector, see
 * ForegroundServiceDetectorJobService.
 */
public class ForegroundServiceDetectorGcmService extends BaseGcmTaskService {

    public static final String TAG = ForegroundServiceDetectorGcmService.class.getSimpleName();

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
        // The should-run answer is dropped here. Success is reported either way, so
        // GcmNetworkManager schedules no retry of this run.
        new ForegroundServiceDetectorTask(getQuinoaContext()).doJob();
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
