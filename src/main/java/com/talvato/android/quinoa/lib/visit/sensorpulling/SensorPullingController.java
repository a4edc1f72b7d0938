package com.talvato.android.quinoa.lib.visit.sensorpulling;

import android.util.SparseArray;

import com.talvato.android.quinoa.lib.components.SensorComponentTypes;

import java.util.Set;

/**
 * Times the end of sensor pulling: start takes sensor types grouped under integer interval keys,
 * and stop cancels that timing.
 */
public interface SensorPullingController {
    void start(SparseArray<Set<SensorComponentTypes>> sensors);
    void stop();
}
