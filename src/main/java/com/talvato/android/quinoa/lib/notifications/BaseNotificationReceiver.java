/*
 * Shared base for the notification receivers. It supplies overridable factories for the context
 * wrapper, the event store and the clock. Subclasses call two helpers from receiveAsync:
 * notifyClients sends a broadcast scoped to this app, and saveEvent records a timestamped event
 * with a notification id and action code. Both receivers shown call notifyClients before
 * saveEvent, and each helper builds its own QuinoaContext because nothing is cached between calls.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.BaseAsyncReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Base notification receiver
 */
public abstract class BaseNotificationReceiver extends BaseAsyncReceiver {

    public BaseNotificationReceiver(final String traceTag) {
        super(traceTag);
    }

    /**
     * Returns a QuinoaContext instance
     *
     * @param context an Android context
     * @return QuinoaContext instance
     */
    protected QuinoaContext getQuinoaContext(final Context context) {
        // Builds a new wrapper on every call, so notifyClients and a subclass's own call each get
        // separate instances; overriding this swaps the context for every helper.
        return new QuinoaContext(context);
    }

    /**
     * Returns a QuinoaNotificationEventsManager instance
     *
     * @param quinoaContext QuinoaContext instance
     * @return QuinoaNotificationEventsManager instance
     */
    protected QuinoaNotificationEventsManager getQuinoaNotificationEventsManager(final QuinoaContext quinoaContext) {
        return new QuinoaNotificationEventsManager(quinoaContext);
    }

    /**
     * Returns the GcmNetworkManager
     *
     * @param quinoaContext QuinoaContext instance
     * @return GcmNetworkManager instance
     */
    @SuppressWarnings("unused")
    protected GcmNetworkManager getGcmNetworkManager(final QuinoaContext quinoaContext) {
        return quinoaContext.getGcmNetworkManager();
    }

    protected void notifyClients(final Context context, final Intent intent) {
        QuinoaContext quinoaContext = getQuinoaContext(context);
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            // Limiting the broadcast to this app's package keeps it from reaching other apps; when
            // package info is null, the intent goes out without that restriction.
            intent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(intent);
    }

    protected void saveEvent(final QuinoaContext quinoaContext, final String notificationId, final int actionType) {
        QuinoaNotificationEventsManager notificationEventsManager = getQuinoaNotificationEventsManager(quinoaContext);
        TimeHelper timeHelper = getTimeHelper();
        // The timestamp is taken from getTimeHelper when saveEvent runs, so overriding
        // getTimeHelper controls the recorded time.
        final QuinoaNotificationEvent event = new QuinoaNotificationEvent(notificationId, actionType, timeHelper.getCurrentTimeInMills());
        notificationEventsManager.saveNotificationEvent(event);
    }

    protected TimeHelper getTimeHelper() {
        return new TimeHelper();
    }
}
