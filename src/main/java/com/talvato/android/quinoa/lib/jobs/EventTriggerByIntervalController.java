/*
 * Rate-limits named events by storing each event's last trigger time in the default shared
 * preferences, under the event key plus a suffix. Callers check canTrigger and call setTriggered
 * once they have acted.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

public class EventTriggerByIntervalController {

    static final String LAST_TRIGGER_TIME_SUFFIX = "_last_trigger_time";

    private SharedPreferences preferences;
    private TimeHelper       timeHelper;

    public EventTriggerByIntervalController(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.preferences = quinoaContext.getDefaultSharedPreferences();
        this.timeHelper = timeHelper;
    }

    public boolean canTrigger(String eventKey, long interval) {
        long lastTriggerTime = preferences.getLong(eventKey + LAST_TRIGGER_TIME_SUFFIX, 0);
        long timeSinceLastTrigger = timeHelper.getCurrentTimeInMills() - lastTriggerTime;
        // A stored 0 means the event never fired. Example: with interval 60000, last trigger 1000
        // and now 50000, the gap is 49000, so this returns false.
        return lastTriggerTime == 0 || timeSinceLastTrigger >= interval;
    }

    public void setTriggered(String eventKey) {
        long currentTime = timeHelper.getCurrentTimeInMills();
        preferences.edit().putLong(eventKey + LAST_TRIGGER_TIME_SUFFIX, currentTime).apply();
    }
}
