package com.talvato.android.quinoa.lib.visit.charging_detector;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;

/**
 * JobScheduler counterpart of DeviceChargingDetectorGcmService: runs every hour while the device
 * charges and has the visit detector take a location.
 */
public class DeviceChargingDetectorJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        // The record holds whether the device was charging, not whether the work went through.
        boolean charging = new DeviceChargingDetectorTask(getQuinoaContext()).doJob();
        logResultRecord(charging);
        // false asks JobScheduler not to retry this run, whether charging or not.
        jobFinished(params, false);
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        // the job is not rescheduled when stopped
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        createPeriodicServiceScheduler().scheduleChargingDetector();
    }
}
