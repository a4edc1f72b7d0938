/*
 * Schedules one exact wake-up alarm on the elapsed-realtime clock for the largest delay among the
 * given sensor groups, and delivers it to the listener set through setFinishCallback on a newly
 * started HandlerThread. setFinishCallback must be called before start, because setExact receives
 * the listener field as it stands at that moment. stop quits that thread and cancels the alarm
 * registered with the same listener.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingController;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules a single exact alarm to fire after the longest of the given delays. The alarm is
 * delivered on a dedicated handler thread.
 */
public class JobSchedulerSensorPullingController implements SensorPullingController {

    private static final Tracer TRACER = new Tracer(JobSchedulerSensorPullingController.class.getSimpleName());

    private final AlarmManager alarmManager;
    private HandlerThread handlerThread;
    private final TimeHelper timeHelper;
    private AlarmManager.OnAlarmListener onAlarmListener;

    JobSchedulerSensorPullingController(AlarmManager alarmManager, TimeHelper timeHelper) {
        this.alarmManager = alarmManager;
        this.timeHelper = timeHelper;
    }

    /**
     * Each call creates a new, unstarted thread; start starts it and keeps it in handlerThread so
     * that stop can quit it.
     */
    HandlerThread getHandlerThread() {
        return new HandlerThread(JobSchedulerSensorPullingController.class.getSimpleName());
    }

    void setFinishCallback(AlarmManager.OnAlarmListener onAlarmListener) {
        this.onAlarmListener = onAlarmListener;
    }

    @Override
    public void start(SparseArray<Set<SensorComponentTypes>> sensorsByDelaysMs) {

        Set<SensorComponentTypes> sensors = new HashSet<>();
        // Starting at zero means an empty array schedules the alarm for the current time. For
        // example, keys 5000 and 30000 give 30000, and the sensors of both groups are merged into
        // one set that is used only in the trace.
        int mostRelaxedDelay = 0;

        for (int i = 0 ; i < sensorsByDelaysMs.size() ; ++i) {
            int delay = sensorsByDelaysMs.keyAt(i);
            if (mostRelaxedDelay < delay) {
                mostRelaxedDelay = delay;
            }

            Set<SensorComponentTypes> sensorsInGroup = sensorsByDelaysMs.valueAt(i);
            sensors.addAll(sensorsInGroup);
        }

        TRACER.trace("Scheduling alarm for " + sensors + " to occur in " + mostRelaxedDelay + " ms");
        long elapsedRealtime = timeHelper.getElapsedRealtime();
        // Based on elapsed realtime to match ELAPSED_REALTIME_WAKEUP, which counts time since
        // boot, including sleep, and wakes the device when the alarm fires.
        long nextAlarm = elapsedRealtime + mostRelaxedDelay;
        handlerThread = getHandlerThread();
        handlerThread.start();

        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                nextAlarm,
                JobSchedulerSensorPullingController.class.getSimpleName(),
                onAlarmListener,
                new Handler(handlerThread.getLooper()));
    }

    @Override
    public void stop() {
        TRACER.trace("Stop");
        if (handlerThread != null) {
            // Quits only the thread created by the latest start; cancelling by listener removes
            // any alarm registered with that listener.
            handlerThread.quit();
        }
        if (onAlarmListener != null) {
            alarmManager.cancel(onAlarmListener);
        }
    }
}
