/*
 * Streams accelerometer readings to registered recorders. start registers this listener with the
 * sensor helper at the configured rate, on a handler created on demand. Each onSensorChanged call
 * builds fresh event data per callback. stop unregisters and quits the handler's looper. The
 * isStarted flag makes a repeated start or stop return at once, and the handler is rebuilt after
 * each stop, so start, stop, start works.
 */
package com.talvato.android.quinoa.lib.components.accelerometer;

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

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * A producer of accelerometer event data
 */
public class AccelerometerHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    /**
     * Copy-on-write list: onSensorChanged iterates a snapshot, so callbacks added or removed
     * during delivery do not raise ConcurrentModificationException.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    /**
     * Sampling period in microseconds, handed unchanged to registerListener.
     */
    private final int rateUs;
    private boolean isStarted;

    /**
     * @param appContext the app context
     * @param rateUs     the sensor event sample rate
     */
    public AccelerometerHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
    }

    /**
     * On first use, creates a HandlerThread named Accelerometer and a Handler on its looper; later
     * calls return that same handler until stopHandler clears it.
     */
    private Handler getHandler() {
        // If handler is null then create it
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Accelerometer");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper ends the HandlerThread's loop so the thread can finish.
            handler.getLooper().quit();
            // A quit looper cannot be reused, so a new thread is created on the next start
            handler = null;
        }
    }

    @Override
    public void addCallback(IRecordEventData callback) {
        eventCallbacks.add(callback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    int getSensorInterval() {
        return rateUs;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ACCELEROMETER;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each callback gets its own wrapper and event data object, and the detection time is read
        // separately for each, so two callbacks may see times a few milliseconds apart.
        for (IRecordEventData eventOccured : eventCallbacks) {
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
            eventOccured.onEventOccurred(this, new AccelerometerHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis()));
        }
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        eventCallbacks.remove(callback);
    }

    @Override
    public void start(QuinoaContext context) {
        if (isStarted) {
            return;
        }
        isStarted = true;
        SensorHelper sensorHelper = context.getSensorHelper();
        // getHandler builds the thread here on the first start and again after every stop.
        sensorHelper.registerListener(this, sensorHelper.getAccelerometer(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext context) {
        if (!isStarted) {
            return;
        }
        isStarted = false;
        // Unregister callback for this event provider from sensor service
        SensorHelper sensorHelper = context.getSensorHelper();
        // The listener is unregistered before stopHandler quits the looper, so the handler it was
        // registered with stays live until then.
        sensorHelper.unregisterListener(this, sensorHelper.getAccelerometer());
        stopHandler();
    }

    @Override
    public String toString() {
        return "AccelerometerHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }

    @Override
    public String getName() {
        return "Accelerometer";
    }
}
