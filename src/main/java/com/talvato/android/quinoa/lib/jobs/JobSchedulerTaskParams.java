/*
 * Mutable holder for the settings that JobSchedulerTaskHelper reads when it builds delayed and
 * periodic JobInfo objects. Each value must be set before its getter is called.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.os.PersistableBundle;

class JobSchedulerTaskParams {

    private PersistableBundle newExtras;
    /**
     * Latency, network type, deadline and period are boxed and start as null. Their getters unbox
     * them, so reading one before its setter has run throws NullPointerException; requiresCharging
     * defaults to false.
     */
    private Long newMinimumLatency;
    private Integer newNetworkType;
    private Long newOverrideDeadline;
    private Long newPeriod;
    private boolean requiresCharging;

    PersistableBundle getNewExtras() {
        return newExtras;
    }

    long getNewMinimumLatency() {
        return newMinimumLatency;
    }

    int getNewNetworkType() {
        return newNetworkType;
    }

    long getNewOverrideDeadline() {
        return newOverrideDeadline;
    }

    long getNewPeriod() {
        return newPeriod;
    }

    boolean requiresCharging() {
        return requiresCharging;
    }

    void setNewExtras(PersistableBundle newExtras) {
        this.newExtras = newExtras;
    }

    void setNewMinimumLatency(long newMinimumLatency) {
        this.newMinimumLatency = newMinimumLatency;
    }

    void setNewNetworkType(int newNetworkType) {
        this.newNetworkType = newNetworkType;
    }

    void setNewOverrideDeadline(long newOverrideDeadline) {
        this.newOverrideDeadline = newOverrideDeadline;
    }

    void setNewPeriod(long newPeriod) {
        this.newPeriod = newPeriod;
    }

    void setRequiresCharging(boolean requiresCharging) {
        this.requiresCharging = requiresCharging;
    }
}
