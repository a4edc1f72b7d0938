/*
 * Stand-in for Google Play services (play-services-gcm, which no registry serves): schedules tasks
 * to run in a GcmTaskService. When a task's window opens (a one-off task's window start, the end of
 * each period of a periodic one), it starts the task's service with the task's tag and extras;
 * a task that needs a network or charging waits, checking again every 30 seconds, until it has them.
 * The schedule lives on the main looper of this process: it is not persisted.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final long CONDITIONS_RETRY_MS = 30000L;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Pending tasks by service class name, then by tag. */
    private final Map<String, Map<String, Scheduled>> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application: a new application (as each Robolectric test has) gets a new,
     * empty schedule.
     */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != applicationContext) {
            instance = new GcmNetworkManager(applicationContext);
        }
        return instance;
    }

    /**
     * A task with the tag of a pending task of the same service replaces it only when it is set to
     * update the current one; otherwise the pending task is kept.
     */
    public synchronized void schedule(Task task) {
        Map<String, Scheduled> tasks = pending.get(task.getServiceName());
        if (tasks == null) {
            tasks = new HashMap<>();
            pending.put(task.getServiceName(), tasks);
        }
        Scheduled current = tasks.get(task.getTag());
        if (current != null) {
            if (!task.isUpdateCurrent()) {
                return;
            }
            handler.removeCallbacks(current);
        }
        Scheduled scheduled = new Scheduled(task);
        tasks.put(task.getTag(), scheduled);
        handler.postDelayed(scheduled, task.nextRunDelayMs());
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> gcmTaskService) {
        Map<String, Scheduled> tasks = pending.remove(gcmTaskService.getName());
        if (tasks != null) {
            for (Scheduled scheduled : tasks.values()) {
                handler.removeCallbacks(scheduled);
            }
        }
    }

    private synchronized void run(Scheduled scheduled) {
        Map<String, Scheduled> tasks = pending.get(scheduled.task.getServiceName());
        if (tasks == null || tasks.get(scheduled.task.getTag()) != scheduled) {
            return;
        }
        if (!conditionsMet(scheduled.task)) {
            handler.postDelayed(scheduled, CONDITIONS_RETRY_MS);
            return;
        }
        if (scheduled.task.repeats()) {
            handler.postDelayed(scheduled, scheduled.task.nextRunDelayMs());
        } else {
            tasks.remove(scheduled.task.getTag());
            if (tasks.isEmpty()) {
                pending.remove(scheduled.task.getServiceName());
            }
        }
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, scheduled.task.getServiceName())
                .putExtra(GcmTaskService.EXTRA_TAG, scheduled.task.getTag());
        if (scheduled.task.getExtras() != null) {
            intent.putExtra(GcmTaskService.EXTRA_EXTRAS, scheduled.task.getExtras());
        }
        context.startService(intent);
    }

    private boolean conditionsMet(Task task) {
        // Only NETWORK_STATE_CONNECTED is checked here; any other value, including the unmetered
        // state of Play services, runs without a network check.
        if (task.getRequiredNetwork() == Task.NETWORK_STATE_CONNECTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }
        if (task.getRequiresCharging()) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
            if (plugged == 0) {
                return false;
            }
        }
        return true;
    }

    private final class Scheduled implements Runnable {
        private final Task task;

        Scheduled(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            GcmNetworkManager.this.run(this);
        }
    }
}
