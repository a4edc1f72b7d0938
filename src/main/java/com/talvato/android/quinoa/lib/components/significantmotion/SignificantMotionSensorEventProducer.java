/*
 * Listens for the one-shot significant-motion trigger and turns each firing into a
 * SignificantMotionSensorEventData for every registered callback. start requests the trigger and
 * stop cancels it, both through the SensorHelper given at construction. The isStarted flag turns
 * repeated calls to either method into no-ops. A trigger sensor disarms itself after firing, so
 * onTrigger requests it again after notifying the callbacks, which keeps events coming until stop.
 * Callbacks are kept in a copy-on-write list, so they can be added or removed while a trigger is
 * being delivered.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TriggerEventListener responsible for receiving the SignificantMotion events and
 * turning them into SignificantMotionSensorEventData for the registered callbacks.
 */
public class SignificantMotionSensorEventProducer extends TriggerEventListener
        implements IControlComponentSourceEventProducers {

    /**
     * Each iteration walks a snapshot of the list. A callback added or removed during onTrigger
     * therefore takes effect from the next trigger.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();

    private final SensorHelper sensorHelper;
    private final AppContext appContext;
    private SensorTimestampConverter timestampConverter;

    /**
     * Guards against requesting or cancelling the trigger twice; getStatus reports STARTED or
     * STOPPED from this flag.
     */
    private boolean isStarted = false;

    public SignificantMotionSensorEventProducer(SensorHelper sensorHelper, AppContext appContext,
                                                SensorTimestampConverter timestampConverter) {
        this.sensorHelper = sensorHelper;
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        eventCallbacks.add(eventCallback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return (isStarted) ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.SIGNIFICANT_MOTION;
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        // The timestamp conversion and a new record are made once per callback, so each callback
        // receives its own object. With no callbacks, nothing is built, but the trigger is still
        // requested again below.
        for(IRecordEventData eventCallback : eventCallbacks) {
            long sensorTime = timestampConverter.convertNanosTimestampToMillis(event.timestamp);

            SignificantMotionSensorEventData eventData =
                    new SignificantMotionSensorEventData(sensorTime, new Date());

            eventCallback.onEventOccured(this, eventData);
        }

        // re-request the trigger as it cancels itself
        sensorHelper.requestTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        eventCallbacks.remove(eventCallback);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        // A second start would request the trigger again, so this returns early instead.
        if (isStarted) {
            return;
        }
        isStarted = true;

        // Register this listener with the SensorHelper
        sensorHelper.requestTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        // A stop before any start, or a second stop, returns without cancelling anything.
        if (!isStarted) {
            return;
        }
        isStarted = false;

        // Unregister this listener from the SensorHelper
        sensorHelper.cancelTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", sensorHelper=" + sensorHelper +
                ", appContext=" + appContext +
                ", timestampConverter=" + timestampConverter +
                ", isStarted=" + isStarted +
                "} " + super.toString();
    }

    @Override
    public String getName() {
        // A fixed label, independent of state, that names this producer.
        return "SignificantMotion";
    }

}
