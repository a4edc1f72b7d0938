package com.talvato.android.quinoa.lib.components.rotationvector;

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

/**
 * Listens to the rotation vector sensor through its own handler thread and forwards throttled
 * samples to every attached callback.
 */
public class RotationVectorHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers,
        SensorEventListener {

    // List of attached event callbacks
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();

    // Reference to the application context
    private final AppContext appContext;

    private Handler handler;

    private SensorTimestampConverter timestampConverter;

    private TimeIntervalHelper timeIntervalHelper;

    // The rate at which the sensor will collect data
    private final int rateUs;
    private boolean isStarted;

    /**
     * Instantiates a rotation vector event producer
     * @param appContext The application context containing the appVersion etc.
     * @param rateUs The rate at which the sensor will collect data
     */
    public RotationVectorHighFrequencySensorEventProducer(AppContext appContext,
                                                          int rateUs,
                                                          SensorTimestampConverter timestampConverter,
                                                          TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }


    /**
     * @return a handler for the thread, to listen to events on, creating a new one if necessary
     */
    private Handler getHandler() {
        if (handler == null) {
            // The thread is created lazily on the first start and reused until stop quits it.
            HandlerThread thread = new HandlerThread("RotationVector");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive.
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        return handler;
    }

    /**
     * Stops the handler from listening, if a handler is currently available
     */
    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper ends the thread. Clearing the field makes the next start create
            // a fresh thread.
            handler.getLooper().quit();
            handler = null;
        }
    }


    /**
     * Adds a callback for rotation vector events
     * @param recordEventData the event handler
     */
    @Override
    public void addCallback(IRecordEventData recordEventData) {
        // Duplicates are kept, so a callback added twice receives each sample twice.
        eventCallbacks.add(recordEventData);
    }

    /**
     * @return the application context containing all app level details
     */
    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * @return the sensor's interval
     */
    int getSensorInterval() {
        return rateUs;
    }

    /**
     * @return the status of the producer
     */
    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    /**
     * @return the timeintervalhelper for this component
     */
    TimeIntervalHelper getTimeIntervalHelper() {
        return this.timeIntervalHelper;
    }

    /**
     * Gets the type of this event producer
     * @return The type of event produced by
     *            this producer
     */
    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ROTATION_VECTOR;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        /* no-op */
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The throttle is checked once per sensor event, before any callback runs. An event that
        // fails the check reaches no callback.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData callback : eventCallbacks) {
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event,
                    timestampConverter);
            // Each callback's sample takes its own currentTimeMillis, so callbacks for one event
            // can see slightly different times.
            RotationVectorHighFrequencySensorEventData rotationVectorEventItem =
                    new RotationVectorHighFrequencySensorEventData(sensorEventWrapper,
                            System.currentTimeMillis());
            callback.onEventOccurred(this, rotationVectorEventItem);
        }
    }

    @Override
    public void removeCallback(IRecordEventData recordEventData) {
        // remove drops only the first matching entry.
        eventCallbacks.remove(recordEventData);
    }

    /**
     * Starts the producer, which means events will be broadcast to all attached callbacks
     * @param quinoaContext the context containing all Android system services
     */
    @Override
    public void start(QuinoaContext quinoaContext) {
        // Repeat calls are no-ops, so the listener is registered at most once until stop runs.
        if (isStarted) {
            return;
        }

        isStarted = true;

        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        sensorHelper.registerListener(this, sensorHelper.getRotationVector(), rateUs, getHandler());
    }

    /**
     * Stops the producer, which means events will no longer be broadcast to any attached callbacks
     * @param quinoaContext the context containing all Android system services
     */
    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;

        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The listener is unregistered before the looper quits.
        sensorHelper.unregisterListener(this, sensorHelper.getRotationVector());

        stopHandler();
    }

    @Override
    public String toString() {
        return "RotationVectorHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }

    /**
     * @return the name of the producer that can be used to distinguish component instances
     */
    @Override
    public String getName() {
        return "RotationVector";
    }

}
