/*
 * Stand-in for Google Play services (play-services-gcm, which no registry serves): a task that runs
 * once in every period (in seconds) until it is cancelled.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long period;

    private PeriodicTask(Builder builder) {
        super(builder);
        if (builder.period <= 0) {
            throw new IllegalArgumentException("Must specify a positive period: " + builder.period);
        }
        this.period = builder.period;
    }

    /**
     * Each run comes at the end of its period.
     */
    @Override
    long nextRunDelayMs() {
        // Runs exactly at the end of each period, with none of the flex window that Play services
        // allows.
        return period * 1000L;
    }

    @Override
    boolean repeats() {
        return true;
    }

    @Override
    public String toString() {
        return "PeriodicTask{tag=" + getTag() + ", service=" + getServiceName() + ", period=" + period + "}";
    }

    public static class Builder extends Task.Builder<Builder> {
        private long period = -1;

        public Builder() {
        }

        public Builder setPeriod(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
