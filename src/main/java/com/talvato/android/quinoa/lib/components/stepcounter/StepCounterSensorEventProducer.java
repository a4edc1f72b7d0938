/*
 * Listens to the step-counter sensor and forwards readings to each registered callback as
 * StepCounterSensorEventData, no more often than the configured interval allows. start registers
 * with the SensorHelper taken from the given QuinoaContext and delivers readings on a dedicated
 * handler thread. stop unregisters and quits that thread's looper. The isStarted flag turns
 * repeated start or stop calls into no-ops. Callbacks are kept in a copy-on-write list, so adding
 * or removing one doesn't disturb a delivery already in progress.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SensorEventListener responsible for receiving the StepCounter events and
 * turning them into StepCounterSensorEventData for the registered callbacks.
 */
public class StepCounterSensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();

    private final AppContext appContext;
    /**
     * Created lazily by getHandler and cleared by stopHandler, so each start that follows a stop
     * gets a new thread.
     */
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    private TimeIntervalHelper timeIntervalHelper;

    private boolean isStarted = false;

    public StepCounterSensorEventProducer(AppContext appContext, SensorTimestampConverter timestampConverter,
                                          TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    /**
     * On first use, this starts a HandlerThread named "StepCounter" and binds a Handler to its
     * looper; getLooper waits until the thread's looper exists. Sensor callbacks then run on that
     * thread rather than on the caller's thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("StepCounter");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    /**
     * Quitting the looper ends the HandlerThread, and clearing the field lets the next getHandler
     * start a fresh one. Nothing happens when no handler exists.
     */
    private void stopHandler() {
        if (handler != null) {
            Looper looper = handler.getLooper();
            looper.quit();
            handler = null;
        }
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

    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.STEP_COUNTER;
    }

    /**
     * Accuracy changes are not forwarded separately. Each reading carries its own accuracy through
     * the wrapper.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A reading is dropped unless timeIntervalHelper.hasPassed reports that the interval has
        // elapsed. This means the sensor's own delivery rate does not decide how often callbacks
        // fire.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        // A new wrapper and a new record are built for each callback from the same sensor event,
        // so no two callbacks share an object.
        for (IRecordEventData eventCallback : eventCallbacks) {
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);
            StepCounterSensorEventData eventData =
                    new StepCounterSensorEventData(sensorEventWrapper, new Date());

            eventCallback.onEventOccured(this, eventData);
        }
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        eventCallbacks.remove(eventCallback);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if (isStarted) {
            return;
        }
        isStarted = true;

        // The helper comes from the QuinoaContext passed in, not from a field. Registration passes
        // the interval through TimeConstants.MICROSECOND.numMs, casts it to int as the requested
        // sampling period, and supplies the lazily created handler.
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        // Register this listener with the SensorHelper
        sensorHelper.registerListener(this, sensorHelper.getStepCounter(),
                (int) TimeConstants.MICROSECOND.numMs(timeIntervalHelper.getIntervalInMillis()), getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        // A stop before any start, or a second stop, returns without unregistering or touching the
        // handler.
        if (!isStarted) {
            return;
        }
        isStarted = false;

        // stop looks up the helper the same way start does, then unregisters this listener from
        // the step-counter sensor.
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        // Unregister this listener from the SensorHelper
        sensorHelper.unregisterListener(this, sensorHelper.getStepCounter());
        // The thread is quit only after unregistering, so the listener is never left registered
        // against a handler whose looper has ended.
        stopHandler();
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", isStarted=" + isStarted +
                '}';
    }

    @Override
    public String getName() {
        // A fixed label, independent of state, that names this producer.
        return "StepCounter";
    }

}
