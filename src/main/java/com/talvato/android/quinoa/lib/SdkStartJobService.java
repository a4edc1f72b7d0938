package com.talvato.android.quinoa.lib;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.users.AdvertisingInfoChecker;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

/**
 * Runs the SDK start as a JobScheduler job. doWork builds an SdkStartTask the same way the GCM
 * service does, enables gathering, records a successful result and finishes the job without a
 * reschedule. rescheduleSelf asks the service controller to schedule the next SDK start, and
 * stopWork declines a retry.
 */
public class SdkStartJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        getSdkStartTask(getQuinoaContext()).enableGathering();
        // Recorded as success once enableGathering returns; if that call throws, neither this line
        // nor jobFinished runs in this method.
        logResultRecord(true);
        // false tells JobScheduler the job is complete and needs no retry.
        jobFinished(params, false);
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        getServiceController(getQuinoaContext()).scheduleSdkStart();
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        // Returning false means a job stopped early is not rescheduled by the system.
        return false;
    }

    SdkStartTask getSdkStartTask(QuinoaContext quinoaContext) {
        // Same wiring as SdkStartGcmService.getSdkStartTask, including the GCM network manager and
        // the three null scheduler arguments, even on this JobScheduler path.
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext, quinoaContext.getGcmNetworkManager(), null, null, null);
        VisitDetector visitDetector = VisitDetectorBuilder.build(quinoaContext);
        VisitDetectorController visitDetectorController = new VisitDetectorController(visitDetector);

        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        SensorConfigSettings configSettings = configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;

        AdvertisingInfoChecker advertisingInfoChecker = new AdvertisingInfoChecker(quinoaContext, new DeviceServices(quinoaContext), new UserDataManager(quinoaContext));

        return new SdkStartTask(periodicServiceScheduler, visitDetectorController, configSettings, advertisingInfoChecker);
    }
}
