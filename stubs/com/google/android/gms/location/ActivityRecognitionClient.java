/*
 * Stand-in for Google Play services (play-services-location): activity recognition. No sensor
 * fusion runs here, so results come only when a run reports one with reportResult; each one goes,
 * as an ActivityRecognitionResult in the intent's extras, to every PendingIntent of that app that is
 * asking for updates. Requests are kept per process, so any client can remove what another one
 * requested.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionClient {

    private static final Map<PendingIntent, Context> REQUESTS = new LinkedHashMap<>();

    private final Context context;

    ActivityRecognitionClient(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            // detectionIntervalMillis is ignored here, unlike in Play services, where it sets the
            // detection rate; results come only from reportResult.
            REQUESTS.put(callbackIntent, context);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    /**
     * The stand-in's input (not a Play services call): delivers a detected activity to every
     * PendingIntent that the given context's application asks updates for. A PendingIntent that
     * was cancelled is dropped.
     */
    public static void reportResult(Context context, ActivityRecognitionResult result) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Map<PendingIntent, Context> requests;
        synchronized (REQUESTS) {
            requests = new LinkedHashMap<>(REQUESTS);
        }
        for (Map.Entry<PendingIntent, Context> request : requests.entrySet()) {
            if (request.getValue() != applicationContext) {
                continue;
            }
            Intent fillIn = new Intent();
            result.putInto(fillIn);
            try {
                request.getKey().send(request.getValue(), 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (REQUESTS) {
                    REQUESTS.remove(request.getKey());
                }
            }
        }
    }
}
