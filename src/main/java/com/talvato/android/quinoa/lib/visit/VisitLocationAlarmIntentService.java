package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;

import com.talvato.android.quinoa.lib.BaseIntentService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;

/**
 * Started by the alarms of VisitLocationByAlarmPuller: pulls one location and hands it to the
 * visit detector. A periodic alarm first sets the next one, so the pulls go on until cancelled.
 */
public class VisitLocationAlarmIntentService extends BaseIntentService {

    /**
     * The alarm interval when a request carries none.
     */
    public static final long DEFAULT_ALARM_INTERVAL_MS = TimeConstants.MINUTE.numMs(3);

    public VisitLocationAlarmIntentService() {
        super(VisitLocationAlarmIntentService.class.getSimpleName());
    }

    @Override
    protected void handleIntent(Intent intent) {
        QuinoaContext quinoaContext = getQuinoaContext();
        VisitLocationRequest visitLocationRequest = VisitLocationRequest.fromExtras(intent.getExtras());
        // A periodic pull sets its next alarm before pulling, so the chain goes on even when the
        // pull runs long or the detector throws. A single pull sets no next alarm.
        if (VisitLocationByAlarmPuller.ACTION_PERIODIC_PULL.equals(intent.getAction())) {
            getVisitLocationByAlarmPuller(quinoaContext).scheduleNextPeriodicUpdate(visitLocationRequest);
        }
        tracer.trace("Pulling location for " + visitLocationRequest);
        // Only single pulls carry the accuracy extra. A periodic pull reads 0 and takes the first
        // fix.
        VisitLocationPull visitLocationPull = new VisitLocationPull(quinoaContext,
                LocationClientHandlerV3.getInstance(),
                visitLocationRequest,
                intent.getLongExtra(VisitLocationPull.EXTRA_REQUIRED_ACCURACY_M, 0));
        // take() gives null when no fix came before expiry, and the detector gets that null as it
        // is.
        VisitDetectorBuilder.build(quinoaContext).processLocation(visitLocationPull.take(),
                visitLocationRequest.getDetectType());
    }

    VisitLocationByAlarmPuller getVisitLocationByAlarmPuller(QuinoaContext quinoaContext) {
        return new VisitLocationByAlarmPuller(quinoaContext,
                new AlarmManagerCompat(quinoaContext.getAlarmManager()),
                new TimeHelper());
    }
}
