/*
 * Schedules and cancels one wake-up alarm that, when it fires, delivers an intent naming the
 * sensor types whose pulling should stop. start merges the per-interval sensor sets into a single
 * alarm at the longest interval, and stop cancels that alarm by rebuilding an equivalent pending
 * intent. Both paths go through buildShutoffPendingIntent, so the target and request code stay
 * identical.
 */
package com.talvato.android.quinoa.lib.visit.sensorpulling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.SparseArray;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;

import java.util.HashSet;
import java.util.Set;

public class AlarmSensorPullingController implements SensorPullingController {

    /**
     * Shared by start and stop; cancel can only find the scheduled alarm because both build their
     * pending intent with this same code.
     */
    static final int SHUTOFF_REQUEST_CODE = 493;

    private static final Tracer TRACER = new Tracer(AlarmSensorPullingController.class.getSimpleName());

    private QuinoaContext quinoaContext;
    private AlarmManagerCompat alarmManagerCompat;
    private SensorPullingIntentHelper sensorPullingIntentHelper;
    private TimeHelper timeHelper;

    public AlarmSensorPullingController(QuinoaContext quinoaContext,
                                        AlarmManagerCompat alarmManagerCompat,
                                        TimeHelper timeHelper,
                                        SensorPullingIntentHelper sensorPullingIntentHelper) {
        this.quinoaContext = quinoaContext;
        this.alarmManagerCompat = alarmManagerCompat;
        this.timeHelper = timeHelper;
        this.sensorPullingIntentHelper = sensorPullingIntentHelper;
    }

    private PendingIntent buildShutoffPendingIntent(Set<SensorComponentTypes> sensorTypes) {
        Intent intent = sensorPullingIntentHelper.buildIntentWithSensorsToStop(quinoaContext, sensorTypes);
        return quinoaContext.createPendingIntent(intent, SHUTOFF_REQUEST_CODE);
    }

    @Override
    public void start(SparseArray<Set<SensorComponentTypes>> sensors) {
        long alarmTime;
        Set<SensorComponentTypes> sensorComponents = new HashSet<>();

        alarmTime = 0;
        // Keys are delays in milliseconds. The loop keeps the largest key and merges every set, so
        // one alarm stops all sensors. Example: keys 30000 and 60000 give one alarm 60000 ms out,
        // carrying the types from both sets. An empty array leaves the delay at 0 and the set
        // empty.
        for (int index = 0; index < sensors.size(); index++) {
            int sensorAlarm = sensors.keyAt(index);
            if (alarmTime < sensorAlarm) {
                alarmTime = sensorAlarm;
            }
            sensorComponents.addAll(sensors.valueAt(index));
        }

        // The trace shows the relative delay, before it is made absolute by adding the current
        // elapsed realtime.
        TRACER.trace("Scheduling alarm for " + sensorComponents + " to occur in " + alarmTime + " ms");
        // the alarm uses ELAPSED_REALTIME_WAKEUP so that after the specified interval the device
        // will be woken up and the Intent sent at the time specified
        alarmTime = timeHelper.getElapsedRealtime() + alarmTime;
        PendingIntent shutoffIntent = buildShutoffPendingIntent(sensorComponents);
        // The time passed here is elapsed realtime plus the largest interval from the loop above.
        alarmManagerCompat.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, shutoffIntent);
    }

    @Override
    public void stop() {
        TRACER.trace("Stop alarm");
        // The set is left empty because this intent only identifies the alarm. It differs from
        // start's intent only in its extra, and Android matches pending intents without comparing
        // extras.
        PendingIntent shutoffIntent = buildShutoffPendingIntent(new HashSet<SensorComponentTypes>());
        alarmManagerCompat.cancel(shutoffIntent);
    }
}
