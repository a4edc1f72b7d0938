package com.talvato.android.quinoa.lib.visit.charging_detector;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * The work of the device charging detector jobs, which the scheduler runs only while the device
 * charges: a location costs no battery then, so the visit detector gets one more fix.
 */
class DeviceChargingDetectorTask {

    private static final Tracer TRACER = new Tracer(DeviceChargingDetectorTask.class.getSimpleName());

    private final QuinoaContext quinoaContext;

    DeviceChargingDetectorTask(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * @return whether the device charges
     */
    boolean doJob() {
        boolean charging = isCharging();
        TRACER.trace("Device charging: " + charging);
        if (charging) {
            // This runs only once charging is confirmed at run time, on a VisitDetector built
            // fresh for this run.
            VisitDetectorBuilder.build(quinoaContext).requestSingleLocationUpdate();
        }
        return charging;
    }

    /**
     * Asked again: the scheduler's charging constraint may be out of date by the time the job
     * runs. The battery state is the sticky battery broadcast.
     */
    private boolean isCharging() {
        // A null receiver registers nothing. The call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so nothing needs unregistering. A null result is read as
        // not charging.
        Intent batteryStatus = quinoaContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        // A missing extra gives -1, which matches no status and counts as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery on power reports FULL rather than CHARGING, so both count.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
