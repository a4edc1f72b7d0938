package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

/**
 * Pulls visit locations through JobScheduler (Android O and later): a periodic job while
 * stationary, a chain of travel jobs while travelling. With the foreground service on, the travel
 * pulls run in TravelAndArrivalForegroundService instead, through alarms, while its notification
 * shows.
 */
class VisitLocationByJobPuller implements IVisitLocationStrategy {

    private static final Tracer TRACER = new Tracer(VisitLocationByJobPuller.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final StationaryJobScheduler stationaryJobScheduler;
    private final TravelJobScheduler travelJobScheduler;
    private final boolean useForegroundService;
    private final VisitLocationByAlarmPuller visitLocationByAlarmPuller;

    VisitLocationByJobPuller(QuinoaContext quinoaContext,
                             StationaryJobScheduler stationaryJobScheduler,
                             TravelJobScheduler travelJobScheduler,
                             boolean useForegroundService,
                             VisitLocationByAlarmPuller visitLocationByAlarmPuller) {
        this.quinoaContext = quinoaContext;
        this.stationaryJobScheduler = stationaryJobScheduler;
        this.travelJobScheduler = travelJobScheduler;
        this.useForegroundService = useForegroundService;
        this.visitLocationByAlarmPuller = visitLocationByAlarmPuller;
    }

    /**
     * Pulls looking for an arrival are travel pulls; all others are stationary ones. Starting one
     * kind ends the other.
     */
    @Override
    public void restartPeriodicUpdates(VisitLocationRequest visitLocationRequest) {
        TRACER.trace("Restarting periodic updates: " + visitLocationRequest);
        // Only ARRIVAL counts as travelling. A null visit type takes the stationary branch.
        if (visitLocationRequest.getVisitType() == VisitType.ARRIVAL) {
            // Both kinds of job are cancelled first, so only one travel chain runs after this.
            stationaryJobScheduler.cancel();
            travelJobScheduler.cancelAll();
            if (useForegroundService) {
                Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class);
                intent.setAction(TravelAndArrivalForegroundService.DEPART_ACTION);
                intent.putExtras(visitLocationRequest.toExtras());
                quinoaContext.startForegroundService(intent);
            } else {
                // The first travel job runs one alarm interval from now.
                travelJobScheduler.schedule(visitLocationRequest.getAlarmIntervalMs(), visitLocationRequest.toExtras());
            }
        } else {
            travelJobScheduler.cancelAll();
            // Delayed single pulls go through the alarm puller, so its alarms are cancelled too.
            // Otherwise they would still fire while stationary.
            visitLocationByAlarmPuller.cancelAllPendingUpdates();
            // The stationary job repeats every alarm interval until it is cancelled.
            stationaryJobScheduler.schedule(visitLocationRequest.getAlarmIntervalMs(), visitLocationRequest.toExtras());
        }
    }

    /**
     * Runs as the immediate travel job, which does not reschedule itself. A delayed pull goes
     * through an alarm.
     */
    @Override
    public void requestSingleImmediateUpdate(long delay, long accuracy, DetectType detectType, VisitType visitType) {
        // Any delay of 0 or less, a negative one included, runs now as a job.
        if (delay > 0) {
            visitLocationByAlarmPuller.requestSingleImmediateUpdate(delay, accuracy, detectType, visitType);
            return;
        }
        VisitDetectorConfigurator visitDetectorConfigurator = new VisitDetectorConfigurator(quinoaContext, GlobalGson.INSTANCE);
        // This is built the same way as the alarm puller's single request, so both paths pull with
        // the same expiration and interval.
        VisitLocationRequest visitLocationRequest = new VisitLocationRequest(0,
                visitDetectorConfigurator.getLocRequestExpirationMs(VisitDetector.DEFAULT_LOC_REQUEST_EXPIRATION_MS),
                visitDetectorConfigurator.getLocRequestIntervalMs(VisitDetector.DEFAULT_LOC_REQUEST_INTERVAL_MS),
                detectType, visitType);
        Bundle extras = visitLocationRequest.toExtras();
        extras.putLong(VisitLocationPull.EXTRA_REQUIRED_ACCURACY_M, accuracy);
        TRACER.trace("Requesting a single update: " + visitLocationRequest);
        // The accuracy extra reaches the pull through the job's extras.
        travelJobScheduler.scheduleImmediate(extras);
    }

    /**
     * Ends the pulls of every kind, and the foreground service when it is used.
     */
    @Override
    public void cancelAllPendingUpdates() {
        TRACER.trace("Cancelling all pending updates");
        // Every scheduler is cancelled whatever kind of pull ran last, since the caller may not
        // know which one that was.
        stationaryJobScheduler.cancel();
        travelJobScheduler.cancelAll();
        visitLocationByAlarmPuller.cancelAllPendingUpdates();
        if (useForegroundService) {
            // The bare intent is enough because stopping matches the service by its class. Without
            // the foreground service it is never started, so nothing needs stopping.
            quinoaContext.stopService(quinoaContext.createIntent(TravelAndArrivalForegroundService.class));
        }
    }
}
