/*
 * Turns on data gathering once the SDK may run, by driving three collaborators given to the
 * constructor: the periodic service scheduler, the visit detector controller and the advertising
 * info checker.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.users.AdvertisingInfoChecker;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

class SdkStartTask {

    private PeriodicServiceScheduler periodicServiceScheduler;
    private VisitDetectorController visitDetectorController;
    private SensorConfigSettings sensorConfigSettings;
    private AdvertisingInfoChecker advertisingInfoChecker;

    SdkStartTask(PeriodicServiceScheduler periodicServiceScheduler,
                 VisitDetectorController visitDetectorController,
                 SensorConfigSettings sensorConfigSettings,
                 AdvertisingInfoChecker advertisingInfoChecker) {

        this.periodicServiceScheduler = periodicServiceScheduler;
        this.visitDetectorController = visitDetectorController;
        this.sensorConfigSettings = sensorConfigSettings;
        this.advertisingInfoChecker = advertisingInfoChecker;
    }

    /**
     * Runs in a fixed order: periodic services are enabled first, then visit detection starts with
     * the stored sensor settings, and the advertising info check runs last.
     */
    void enableGathering() {
        rescheduleServices();
        visitDetectorController.startVisitDetector(sensorConfigSettings);
        advertisingInfoChecker.checkAdInfo();
    }

    void rescheduleServices() {
        periodicServiceScheduler.enableAll();
    }

}
