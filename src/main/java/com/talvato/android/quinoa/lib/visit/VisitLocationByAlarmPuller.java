package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;

/**
 * Pulls visit locations through alarms that start VisitLocationAlarmIntentService. The periodic
 * pulls and a single pull have alarms of their own, so a single pull leaves the periodic ones in
 * place. The alarms are kept by the system, so any puller can cancel what another one set.
 */
public class VisitLocationByAlarmPuller implements IVisitLocationStrategy {

    /**
     * Periodic and single alarms differ in action and request code, so setting one never replaces
     * the other.
     */
    static final String ACTION_PERIODIC_PULL = "com.talvato.android.quinoa.lib.action.VISIT_LOCATION_PERIODIC_PULL";
    static final String ACTION_SINGLE_PULL = "com.talvato.android.quinoa.lib.action.VISIT_LOCATION_SINGLE_PULL";
    /**
     * These codes must stay as they are and differ from each other. A cancel finds an alarm by
     * action and request code, so a changed value misses alarms that are already set.
     */
    private static final int PERIODIC_PULL_REQUEST_CODE = 4201;
    private static final int SINGLE_PULL_REQUEST_CODE = 4202;

    private static final Tracer TRACER = new Tracer(VisitLocationByAlarmPuller.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final AlarmManagerCompat alarmManagerCompat;
    private final TimeHelper timeHelper;

    public VisitLocationByAlarmPuller(QuinoaContext quinoaContext, AlarmManagerCompat alarmManagerCompat,
                                      TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.alarmManagerCompat = alarmManagerCompat;
        this.timeHelper = timeHelper;
    }

    /**
     * The first pull comes one alarm interval from now.
     */
    @Override
    public void restartPeriodicUpdates(VisitLocationRequest visitLocationRequest) {
        TRACER.trace("Restarting periodic updates: " + visitLocationRequest);
        // This also cancels a pending single pull, so after a restart only the new periodic chain
        // is left.
        cancelAllPendingUpdates();
        scheduleNextPeriodicUpdate(visitLocationRequest);
    }

    /**
     * Expiration and interval of a single pull are the detector's configured ones.
     */
    @Override
    public void requestSingleImmediateUpdate(long delay, long accuracy, DetectType detectType, VisitType visitType) {
        VisitDetectorConfigurator visitDetectorConfigurator = new VisitDetectorConfigurator(quinoaContext, GlobalGson.INSTANCE);
        // The alarm interval is 0 because the request is sent with the single action, which never
        // schedules a next alarm from it.
        VisitLocationRequest visitLocationRequest = new VisitLocationRequest(0,
                visitDetectorConfigurator.getLocRequestExpirationMs(VisitDetector.DEFAULT_LOC_REQUEST_EXPIRATION_MS),
                visitDetectorConfigurator.getLocRequestIntervalMs(VisitDetector.DEFAULT_LOC_REQUEST_INTERVAL_MS),
                detectType, visitType);
        Bundle extras = visitLocationRequest.toExtras();
        // The request does not carry accuracy, so it is added to the extras here.
        extras.putLong(VisitLocationPull.EXTRA_REQUIRED_ACCURACY_M, accuracy);
        TRACER.trace("Requesting a single update in " + delay + " ms: " + visitLocationRequest);
        // The alarm is exact and on elapsed time, so the delay counts from now whatever the wall
        // clock does, and it wakes the device. For example, a delay of 60000 fires a minute after
        // this call, and a delay of 0 fires at once.
        alarmManagerCompat.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                timeHelper.getElapsedRealtime() + delay,
                createPendingIntent(ACTION_SINGLE_PULL, SINGLE_PULL_REQUEST_CODE, extras));
    }

    @Override
    public void cancelAllPendingUpdates() {
        TRACER.trace("Cancelling all pending updates");
        // Empty extras are enough, since extras take no part in matching the alarm.
        alarmManagerCompat.cancel(createPendingIntent(ACTION_PERIODIC_PULL, PERIODIC_PULL_REQUEST_CODE, new Bundle()));
        alarmManagerCompat.cancel(createPendingIntent(ACTION_SINGLE_PULL, SINGLE_PULL_REQUEST_CODE, new Bundle()));
    }

    /**
     * Sets the alarm of the next periodic pull. Inexact: the pulls may be batched with other
     * alarms.
     */
    void scheduleNextPeriodicUpdate(VisitLocationRequest visitLocationRequest) {
        // An interval of 0 sets the alarm for now. A request read back without an interval gets
        // DEFAULT_ALARM_INTERVAL_MS, three minutes.
        alarmManagerCompat.setInexact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                timeHelper.getElapsedRealtime() + visitLocationRequest.getAlarmIntervalMs(),
                createPendingIntent(ACTION_PERIODIC_PULL, PERIODIC_PULL_REQUEST_CODE, visitLocationRequest.toExtras()));
    }

    /**
     * Alarms with equal action and request code are the same alarm; the extras of the latest one
     * replace the earlier ones.
     */
    private PendingIntent createPendingIntent(String action, int requestCode, Bundle extras) {
        Intent intent = quinoaContext.createIntent(VisitLocationAlarmIntentService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        return quinoaContext.createPendingIntent(intent, requestCode);
    }
}
