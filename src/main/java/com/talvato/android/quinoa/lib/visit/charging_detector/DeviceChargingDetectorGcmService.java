package com.talvato.android.quinoa.lib.visit.charging_detector;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * GcmNetworkManager entry point of the device charging detector, see
 * DeviceChargingDetectorJobService.
 */
public class DeviceChargingDetectorGcmService extends BaseGcmTaskService {

    public static final String TAG = DeviceChargingDetectorGcmService.class.getSimpleName();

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
        // The task's result is dropped. Success is returned whether or not the device charges, so
        // GcmNetworkManager never retries this run.
        new DeviceChargingDetectorTask(getQuinoaContext()).doJob();
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
