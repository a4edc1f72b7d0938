package com.talvato.android.quinoa.lib.components.proximity;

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

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to the proximity sensor through its own handler thread and forwards throttled readings
 * to every attached callback.
 */
public class ProximitySensorEventProducer
    implements IControlComponentSourceEventProducers, SensorEventListener {

    // List of attached event callbacks
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();

    // Reference to the application context
    private final AppContext appContext;

    // The rate at which the sensor will collect data
    private final int rateUs;

    // Flag for indicating if the producer has been started or not
    private boolean isStarted = false;

    private Handler handler;

    private SensorTimestampConverter timestampConverter;

    private TimeIntervalHelper timeIntervalHelper;


    /**
     * Instantiates a proximity sensor event producer
     * @param appContext The application context containing the appVersion etc.
     * @param rateUs The rate at which the sensor will collect data
     */
    public ProximitySensorEventProducer(AppContext appContext,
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
            HandlerThread thread = new HandlerThread("Proximity");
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
     * Adds a callback for proximity events
     * @param recordEventData the event data handler
     */
    @Override
    public void addCallback(IRecordEventData recordEventData) {
        // Duplicates are kept, so a callback added twice receives each event twice.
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
        return SensorComponentTypes.PROXIMITY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // no-op
    }

    /**
     * Create a ProximitySensorEventData per sensor event, if enough time has passed since the last event,
     * and let all registered listeners know of it.
     * @param event the sensor event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The throttle is checked once per sensor event, before any callback runs. An event that
        // fails the check reaches no callback.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        // Get all attached callbacks, and send each one a proximity event
        for (IRecordEventData callback : eventCallbacks) {
            // A new wrapper and data object are built for each callback, so callbacks never share
            // an instance.
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event,
                                                                                                timestampConverter);
            ProximitySensorEventData proximityEventItem =
                new ProximitySensorEventData(sensorEventWrapper,
                                                        new Date(),
                                                        event.sensor.getMaximumRange());
            callback.onEventOccured(this, proximityEventItem);
        }
    }

    @Override
    public void removeCallback(IRecordEventData recordEventData) {
        // remove drops only the first matching entry, so a callback added twice stays
        // attached once.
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
        // The handler created here is the one stopHandler later quits.
        sensorHelper.registerListener(this, sensorHelper.getProximity(), rateUs, getHandler());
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
        sensorHelper.unregisterListener(this, sensorHelper.getProximity());

        stopHandler();
    }

    @Override
    public String toString() {
        return "ProximitySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                '}';
    }

    /**
     * @return the name of the producer that can be used to distinguish component instances
     */
    @Override
    public String getName() {
        return "Proximity";
    }
}
