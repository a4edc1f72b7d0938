package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * The work of the foreground service detector jobs: the travel and arrival foreground service
 * should run while the visit detector is travelling and the host app has the service enabled.
 * A service that should run is (re)started through the detector's location updates; one that
 * runs but should not is stopped.
 */
class ForegroundServiceDetectorTask {

    private static final Tracer TRACER = new Tracer(ForegroundServiceDetectorTask.class.getSimpleName());

    /**
     * Where TravelAndArrivalForegroundService keeps the time it began the travel, until it is
     * destroyed.
     */
    static final String SERVICE_STORE = "arrival_foreground_detector_file_store";
    /**
     * Only the key's presence is read, as the service running; its value is not read here.
     */
    static final String START_TIME_KEY = "start_time";

    private final QuinoaContext quinoaContext;

    ForegroundServiceDetectorTask(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * @return whether the service should run
     */
    boolean doJob() {
        VisitDetector visitDetector = VisitDetectorBuilder.build(quinoaContext);
        // Both must hold, so a disabled config stops the service even mid-travel. isTravelling is
        // asked only when the config is enabled.
        boolean shouldRun = new SdkManager(quinoaContext).getForegroundServiceConfig().getEnabled()
                && visitDetector.isTravelling();
        // Running is read from the store, not asked of the system. A stop sent to a service that
        // is not running does nothing.
        boolean running = quinoaContext.getSharedPreferences(SERVICE_STORE).contains(START_TIME_KEY);
        TRACER.trace("Foreground service should run: " + shouldRun + ", running: " + running);
        if (shouldRun) {
            // A repeated depart replaces the running travel pulls, so this is safe when the
            // service runs already.
            visitDetector.restartLocationUpdates();
        } else if (running) {
            Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class);
            quinoaContext.stopService(intent);
        }
        return shouldRun;
    }
}
