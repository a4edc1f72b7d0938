/*
 * Listens to the gravity sensor on its own background looper thread and turns readings into
 * GravityHighFrequencySensorEventData delivered to each registered IRecordEventData callback.
 * start registers the listener with the configured rate and a lazily created handler. stop
 * unregisters the listener and quits that handler's looper. The isStarted flag makes repeated
 * start or stop calls no-ops. Each incoming reading must first pass the TimeIntervalHelper check,
 * and only then is it fanned out to the callbacks.
 */
package com.talvato.android.quinoa.lib.components.gravity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GravityHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {
    /**
     * Copy-on-write lets callbacks be added or removed from other threads while onSensorChanged
     * iterates on the sensor thread; each loop walks a snapshot of the list.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();
    private final AppContext appContext;
    private final int rateUs;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    /**
     * Drives both the early returns in start/stop and the status reported by getStatus.
     */
    private boolean isStarted;
    private TimeIntervalHelper timeIntervalHelper;

    public GravityHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if(isStarted) {
            return;
        }
        this.isStarted = true;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // getHandler creates the background thread on the first start, or on a start after stop,
        // so sensor callbacks run there rather than on the caller's thread.
        sensorHelper.registerListener(this, sensorHelper.getGravity(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if(!isStarted) {
            return;
        }
        this.isStarted = false;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The listener is unregistered before the looper is quit, so the sensor stops delivering
        // to this listener before its thread ends.
        sensorHelper.unregisterListener(this, sensorHelper.getGravity());
        stopHandler();
    }

    @Override
    public void addCallback(IRecordEventData eventDataCallback) {
        this.eventCallbacks.add(eventDataCallback);
    }

    @Override
    public void removeCallback(IRecordEventData eventDataCallback) {
        this.eventCallbacks.remove(eventDataCallback);
    }

    @Override
    public String getName() {
        return "Gravity";
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.GRAVITY;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The interval check runs once per sensor event, so a reading that arrives too early is
        // dropped for every callback, not just some.
        if(!isTimeIntervalPassed()) return;

        for (IRecordEventData eventDataCallback: eventCallbacks) {
            // A new wrapper and data object are built for each callback, and currentTimeMillis is
            // read inside the loop. Each callback therefore gets its own instance, and their
            // timestamps may differ slightly.
            SensorEventWrapper sensorEvent = SensorEventWrapper.createSensorEventWrapper(event, this.timestampConverter);
            eventDataCallback.onEventOccurred(this, new GravityHighFrequencySensorEventData(sensorEvent, System.currentTimeMillis()));

        }
    }

    /**
     * Accuracy changes are ignored; only value changes produce events.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * Package-private so code in the same package can read the rate and interval helper that the
     * builder configured.
     */
    int getSensorInterval() {
        return rateUs;
    }

    /**
     * The thread is named "Gravity" and keeps running until stopHandler quits its looper.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Gravity");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            handler.getLooper().quit();
            // A quit looper cannot be reused, so a later start needs a fresh handler
            handler = null;
        }
    }

    private boolean isTimeIntervalPassed() {
        return timeIntervalHelper.hasPassed();
    }

    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public String toString() {
        return "GravityHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }
}
