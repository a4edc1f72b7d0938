/*
 * Contract for starting and stopping activity-recognition updates delivered to a PendingIntent.
 * ActivityClientHandlerV3 implements it and checks permission only when starting.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.QuinoaContext;

public interface IActivityClientHandler {

    void startMonitoringActivity(QuinoaContext quinoaContext,
                                 long detectionIntervalMilliseconds,
                                 PendingIntent pendingIntent);

    void stopMonitoringActivity(QuinoaContext quinoaContext,
                                PendingIntent pendingIntent);

}
