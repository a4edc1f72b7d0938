/*
 * Receives activity recognition broadcasts and forwards them as activity events to registered
 * callbacks. start registers this receiver for the configured intent action. It then asks the
 * activity client handler to deliver updates at the detection interval through a broadcast
 * PendingIntent carrying that same action. stop undoes both steps in the opposite order. onReceive
 * drops intents without a result, and onActivityUpdated builds one event and hands it to every
 * callback. The isStarted flag makes a repeated start or stop return at once.
 */
package com.talvato.android.quinoa.lib.components.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.playservices.activity.IActivityClientHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sensor for detecting activity/movement of the device
 */
public class ActivityEventProducer extends BroadcastReceiver implements IControlComponentSourceEventProducers {


    private static final Tracer TRACER = new Tracer("ActivityEventProducer");
    /**
     * The builder passes this action, tying the intent filter registered in start to the intents
     * built by buildPendingIntent.
     */
    static final String ACTION_SENSOR_PULLING = "com.talvato.android.quinoa.lib.action.SENSOR_PULLING_ACTIVITY_UPDATES";

    private final List<IRecordEventData> callbacks = new ArrayList<>();
    private QuinoaContext quinoaContext;
    private AppContext appContext;
    private IActivityClientHandler activityClientHandler;
    /**
     * Milliseconds, checked as positive by the builder before it reaches this constructor.
     */
    private long detectionIntervalMs;
    private String receiveUpdatesIntentAction;
    private boolean isStarted = false;

    /**
     * @param quinoaContext the quinoa context
     * @param appContext    the app context
     * @param detectionIntervalMs the interval
     * @param receiveUpdatesIntentAction the receive updates intent action
     */
    public ActivityEventProducer(QuinoaContext quinoaContext, AppContext appContext, IActivityClientHandler activityClientHandler, long detectionIntervalMs, String receiveUpdatesIntentAction) {
        this.quinoaContext = quinoaContext;
        this.appContext = appContext;
        this.activityClientHandler = activityClientHandler;
        this.detectionIntervalMs = detectionIntervalMs;
        this.receiveUpdatesIntentAction = receiveUpdatesIntentAction;
    }

    /**
     * @return Pending intent which contains the callback with the detected activity intent
     */
    private PendingIntent buildPendingIntent() {
        // The intent and its broadcast PendingIntent are built through the stored context from the
        // configured action; start and stop each build their own.
        Intent intent = quinoaContext.createIntent(receiveUpdatesIntentAction);
        return quinoaContext.createBroadcastPendingIntent(intent);
    }

    /**
     * Notifies the callbacks of a received activity recognition result
     */
    private void onActivityUpdated(ActivityRecognitionResult result) {
        // The try wraps the whole loop, so an exception from one callback is traced and the
        // remaining callbacks do not receive this event.
        try {
            // The event time comes from the result and the detection time is now; this one event
            // object is shared by all callbacks.
            ActivityEventData eventData = new ActivityEventData(new Date(), result);
            for (IRecordEventData callback : callbacks) {
                callback.onEventOccured(this, eventData);
            }
        } catch (Exception ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public void addCallback(IRecordEventData callback) {
        callbacks.add(callback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * Package-private accessors for the interval and action given at construction.
     */
    long getDetectionIntervalMs() {
        return detectionIntervalMs;
    }

    String getReceiveUpdatesIntentAction() {
        return receiveUpdatesIntentAction;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ACTIVITY;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents for which ActivityRecognitionResult.hasResult returns false are dropped.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        TRACER.trace("Received update [" + intent.getAction() + "]: " + result);

        onActivityUpdated(result);
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        callbacks.remove(callback);
    }

    @Override
    public void start(QuinoaContext sensorControllerContext) {
        if (isStarted) {
            return;
        }
        isStarted = true;

        TRACER.trace("Start");
        // The receiver is registered before monitoring starts, and both calls use the context
        // given at construction rather than the method's argument.
        quinoaContext.registerReceiver(this, new IntentFilter(receiveUpdatesIntentAction));
        activityClientHandler.startMonitoringActivity(quinoaContext, detectionIntervalMs, buildPendingIntent());
    }

    @Override
    public void stop(QuinoaContext context) {
        if (!isStarted) {
            return;
        }
        isStarted = false;

        TRACER.trace("Stop");
        // Monitoring is stopped before the receiver is unregistered, the reverse of the order in
        // start.
        activityClientHandler.stopMonitoringActivity(quinoaContext, buildPendingIntent());
        quinoaContext.unregisterReceiver(this);
    }

    @Override
    public String toString() {
        // Appends the BroadcastReceiver's own toString after the producer's fields.
        return "ActivityEventProducer{" +
                "callbacks=" + callbacks +
                ", quinoaContext=" + quinoaContext +
                ", appContext=" + appContext +
                ", activityClientHandler=" + activityClientHandler +
                ", detectionIntervalMs=" + detectionIntervalMs +
                ", receiveUpdatesIntentAction='" + receiveUpdatesIntentAction + '\'' +
                ", isStarted=" + isStarted +
                "} " + super.toString();
    }

    @Override
    public String getName() {
        return "Activity";
    }
}
