package com.talvato.android.quinoa.lib.components;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Sensor event timestamps count nanoseconds on the elapsed realtime clock. This turns one into
 * epoch milliseconds by measuring how long ago it was.
 */
public class SensorTimestampConverter {

    public long convertNanosTimestampToMillis(long timestampNanos) {
        long ageNanos = SystemClock.elapsedRealtimeNanos() - timestampNanos;
        // Example: an age of 30,000,000 ns at wall time 1,000,000 ms gives 999,970 ms.
        return System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(ageNanos);
    }
}
