package com.talvato.android.quinoa.lib.jobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmManagerCompat {

    private AlarmManager alarmManager;

    public AlarmManagerCompat(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    /**
     * Remove any alarm scheduled with this pending intent
     * @param pendingIntent filter for equality for the job that will be cancelled
     */
    public void cancel(PendingIntent pendingIntent) {
        // An equal PendingIntent built elsewhere cancels the same alarm.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Schedule the event as close to the requested time as possible
     *
     * From the AlarmManager documentation:
     *
     * API 19+:
     * > Note: only alarms for which there is a strong demand for exact-time delivery (such as
     * > an alarm clock ringing at the requested time) should be scheduled as exact. Applications
     * > are strongly discouraged from using exact alarms unnecessarily as they reduce the OS's
     * > ability to minimize battery use.
     *
     * API 23+:
     * > Note: only alarms which should be delivered at the specific time requested (as opposed
     * > to a reasonable delay) should be requested as exact. Because this gives the OS very
     * > little flexibility to manage wakels and otherwise minimize battery use, it comes
     * > at a high cost to device battery life.
     */
    public void setExact(int type, long triggerAtMillis, PendingIntent pendingIntent) {
        // Before API 19 set() already fires at the exact time, so it serves as the exact call
        // there; on API 23+ the AllowWhileIdle variant lets the alarm fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API23+ (Marshmallow)
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API19+ (KitKat)
            alarmManager.setExact(type, triggerAtMillis, pendingIntent);
        } else {
            // pre-Android 4.4
            alarmManager.set(type, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Schedule the event as early as possible after the requested time.
     * The event may be late to allow for batching and compatibility across APIs.
     *
     * From the AlarmManager documentation:
     *
     * API 19+:
     * > All repeating alarms are inexact. If your application needs precise delivery times then
     * > it must use one-time exact alarms, rescheduling each time as described above.
     *
     * API 23+:
     * > Note: Starting in API 23, Alarm Manager will dispatch non-wakeup alarms while the device
     * > is dozing and those alarms will be queued until the device transitions out of Doze.
     */
    public void setInexact(int type, long triggerAtMillis, PendingIntent pendingIntent) {
        // Before API 19 set() fires at the exact time, so the delay described above applies only
        // from API 19. AllowWhileIdle alarms on API 23+ are rate-limited by the platform while
        // idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API23+ (Marshmallow), dispatch while doze -> wait until device active
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        } else {
            //API<23, doze not available
            alarmManager.set(type, triggerAtMillis, pendingIntent);
        }
    }
}
