package com.talvato.android.quinoa.lib.jobs;

import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

/*package*/ final class GcmNetworkManagerHelper {

    /**
     * Appended only to one-off tags, so a one-off and a periodic task built from the same taskTag
     * get distinct tags.
     */
    static final String ONEOFF_TASK_SUFFIX = ".oneoff";

    // Windows ending at or before 5 seconds are widened to [0, 5] seconds
    static final long MIN_FIRST_FIRE_SECS = 5;
    /**
     * Start of the replacement window, letting a short or immediate task fire as soon as the
     * scheduler allows.
     */
    static final long MIN_WINDOW_START_SECS = 0;

    // Constant boolean values
    private static final boolean REQUIRES_CHARGING = false;
    private static final boolean PERSISTED = false;

    private GcmNetworkManagerHelper() {

    }

    /**
     * Builds a {@link OneoffTask} with default values that is scheduled to fire after a specified time interval
     *
     * @param serviceComponent  component that describes the task service class
     * @param taskTag           identifier string for the task
     * @param extras            extras passed to the task
     * @param windowStartSecs   min delay before task fires in seconds
     * @param windowEndSecs     max delay until task fires. Values up to {@link #MIN_FIRST_FIRE_SECS}
     *                          replace the window with [0, {@link #MIN_FIRST_FIRE_SECS}]
     * @param modifyTask        true if the existing task should be updated
     * @param requiresNetwork   selects the network state required by the task
     * @return {@link OneoffTask}
     */
    static OneoffTask buildDelayedOneoffTask(Class serviceComponent,
                                             String taskTag,
                                             Bundle extras,
                                             long windowStartSecs,
                                             long windowEndSecs,
                                             boolean modifyTask,
                                             boolean requiresNetwork) {
        // Arguments pass through unchanged; the window rule in buildOneoffTask still applies, so
        // (2, 5) becomes (0, 5).
        return buildOneoffTask(serviceComponent,
                taskTag,
                extras,
                windowStartSecs,
                windowEndSecs,
                modifyTask,
                requiresNetwork);
    }

    /**
     * Builds a {@link OneoffTask} configured to be called immediately with bundled data
     *
     * @param serviceComponent component that describes the task service class
     * @param taskTag          identifier string for the task
     * @param extras           extras passed to the task
     * @return {@link OneoffTask}
     */
    static OneoffTask buildImmediateOneoffTask(Class serviceComponent,
                                               String taskTag,
                                               Bundle extras) {
        // Always a new task, never a modification, with requiresNetwork false and the [0, 5]
        // window.
        return buildOneoffTask(serviceComponent,
                taskTag,
                extras,
                MIN_WINDOW_START_SECS,
                MIN_FIRST_FIRE_SECS,
                false,
                false);
    }

    /**
     * Shared by both one-off builders; only the window is adjusted here, all other settings come
     * from the caller.
     */
    private static OneoffTask buildOneoffTask(Class serviceComponent,
                                              String taskTag,
                                              Bundle extras,
                                              long windowStartSecs,
                                              long windowEndSecs,
                                              boolean modifyTask,
                                              boolean requiresNetwork) {
        // Short windows are replaced by the minimum window of [0, MIN_FIRST_FIRE_SECS]
        if (windowEndSecs <= MIN_FIRST_FIRE_SECS) {
            // The start is reset too, so (3, 4) and (10, 5) both become (0, 5), while (10, 60) and
            // (0, 6) are kept as given.
            windowStartSecs = MIN_WINDOW_START_SECS;
            windowEndSecs = MIN_FIRST_FIRE_SECS;
        }

        // The tag handed on is taskTag plus ".oneoff", so any lookup of this task by tag must use
        // the suffixed form.
        OneoffTask.Builder builder = new OneoffTask.Builder()
                .setService(serviceComponent)
                .setTag(taskTag + ONEOFF_TASK_SUFFIX)
                .setPersisted(PERSISTED)
                .setRequiresCharging(REQUIRES_CHARGING)
                .setExecutionWindow(windowStartSecs, windowEndSecs)
                .setUpdateCurrent(modifyTask)
                .setExtras(extras);

        // Required network state
        if (requiresNetwork) {
            builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
        } else {
            builder.setRequiredNetwork(Task.NETWORK_STATE_ANY);
        }

        return builder.build();
    }

    /**
     * Builds a {@link PeriodicTask} with specified requirements and operation mode
     * @param serviceComponent  component that describes the task service class.
     * @param taskTag identifier string for the task
     * @param interval meant as an approximate interval between tasks.
     * @param modifyTask if one exists, should the existing task be updated
     * @param requiresNetwork selects the network state required by the task
     * @param extras extras passed to the task
     * @return {@link PeriodicTask}
     */
    static PeriodicTask buildPeriodicTask(Class serviceComponent,
                                          String taskTag,
                                          long interval,
                                          boolean modifyTask,
                                          boolean requiresNetwork,
                                          Bundle extras) {
        // The tag is used as given, without the one-off suffix.
        PeriodicTask.Builder builder = new PeriodicTask.Builder()
                .setService(serviceComponent)
                .setTag(taskTag) // must be unique
                .setPersisted(PERSISTED)
                .setRequiresCharging(REQUIRES_CHARGING)
                .setPeriod(interval)
                .setUpdateCurrent(modifyTask)
                .setExtras(extras);
        // Required network state
        if (requiresNetwork) {
            builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
        } else {
            builder.setRequiredNetwork(Task.NETWORK_STATE_ANY);
        }
        return builder.build();
    }
}
