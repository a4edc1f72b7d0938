/*
 * Stand-in for Google Play services (play-services-gcm, which no registry serves): a task that runs
 * once, in a window given in seconds from when it is scheduled.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        if (builder.windowStart < 0 || builder.windowEnd < builder.windowStart) {
            throw new IllegalArgumentException("Must specify a valid execution window: [" + builder.windowStart + ", " + builder.windowEnd + "]");
        }
        this.windowStart = builder.windowStart;
        this.windowEnd = builder.windowEnd;
    }

    /**
     * The stand-in has no conditions to wait for, so the task runs when its window opens.
     */
    @Override
    long nextRunDelayMs() {
        // Play services may run the task at any time up to windowEnd; this stub always runs it at
        // windowStart and only checks and prints windowEnd.
        return windowStart * 1000L;
    }

    @Override
    boolean repeats() {
        return false;
    }

    @Override
    public String toString() {
        return "OneoffTask{tag=" + getTag() + ", service=" + getServiceName() + ", window=[" + windowStart + ", " + windowEnd + "]}";
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder() {
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
