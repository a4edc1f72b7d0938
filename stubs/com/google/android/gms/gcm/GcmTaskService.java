/*
 * Stand-in for Google Play services (play-services-gcm, which no registry serves): the service that
 * runs the tasks GcmNetworkManager schedules. Each start for a task runs onRunTask on a worker
 * thread with the tag and extras of the start's intent, then stops that start. A task that asks
 * to be rescheduled runs again 30 seconds later.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";
    static final long RESCHEDULE_DELAY_SECS = 30;

    public abstract int onRunTask(TaskParams params);

    /**
     * Called when the scheduled tasks were lost and must be scheduled again. The stand-in's
     * schedule lives as long as the process, so it never loses them.
     */
    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(EXTRA_TAG);
        final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Retried once after 30 to 60 seconds with default conditions, not by the
                    // back-off policy that Play services uses.
                    if (onRunTask(new TaskParams(tag, extras)) == GcmNetworkManager.RESULT_RESCHEDULE) {
                        // Retried once as a one-off task, unless a task with that tag is pending.
                        GcmNetworkManager.getInstance(GcmTaskService.this).schedule(new OneoffTask.Builder()
                                .setService(GcmTaskService.this.getClass())
                                .setTag(tag)
                                .setExtras(extras)
                                .setExecutionWindow(RESCHEDULE_DELAY_SECS, 2 * RESCHEDULE_DELAY_SECS)
                                .build());
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmTaskService " + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
