/*
 * Listens to the gyroscope on a dedicated background looper thread and forwards every reading as
 * GyroscopeHighFrequencySensorEventData to each registered IRecordEventData callback. start
 * registers the listener with the configured rate and a lazily created handler. stop unregisters
 * the listener and quits the looper. The isStarted flag turns repeated start or stop calls into
 * no-ops. Unlike the gravity producer, no interval gate is applied.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gyroscope Event Producer class.
 */
public class GyroscopeHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {
    /**
     * Copy-on-write lets addCallback and removeCallback run from other threads while the sensor
     * thread iterates a snapshot.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();
    private final AppContext appContext;
    private final int rateUs;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    /**
     * Used for the early returns in start/stop and reported through getStatus.
     */
    private boolean isStarted;

    public GyroscopeHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
    }

    @Override
    public void start(QuinoaContext rootComponentProvider) {
        if(isStarted) {
            return;
        }
        this.isStarted = true;
        SensorHelper sensorHelper = rootComponentProvider.getSensorHelper();
        // getHandler starts the "Gyroscope" thread on first use or after a stop, so readings are
        // delivered there.
        sensorHelper.registerListener(this, sensorHelper.getGyroscope(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext rootComponentProvider) {
        if(!isStarted) {
            return;
        }
        this.isStarted = false;
        SensorHelper sensorHelper = rootComponentProvider.getSensorHelper();
        // Unregistering before quitting the looper stops sensor delivery to this listener before
        // its thread is shut down.
        sensorHelper.unregisterListener(this, sensorHelper.getGyroscope());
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
        return "Gyroscope";
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.GYROSCOPE;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every delivered reading is forwarded, so the event rate depends only on the sampling
        // rate given at registration.
        for (IRecordEventData eventDataCallback: eventCallbacks) {
            // A wrapper and data object are built per callback, with currentTimeMillis read each
            // time, so callbacks get separate instances whose timestamps can differ slightly.
            SensorEventWrapper sensorEvent = SensorEventWrapper.createSensorEventWrapper(event, this.timestampConverter);
            eventDataCallback.onEventOccurred(this, new GyroscopeHighFrequencySensorEventData(sensorEvent, System.currentTimeMillis()));
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * Package-private so code in the same package can read the configured sampling rate.
     */
    int getSensorInterval() {
        return rateUs;
    }

    /**
     * The background thread created here keeps running until stopHandler quits its looper.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Gyroscope");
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

    @Override
    public String toString() {
        return "GyroscopeHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }
}
