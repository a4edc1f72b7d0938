/*
 * Persists a set of notification events as one JSON array string under a single key in its own
 * preferences store. Each add or remove loads the whole set, changes it in memory and writes it
 * all back, so equal events are stored once.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.util.HashSet;
import java.util.Set;

public class QuinoaNotificationEventsManager {

    static final String NOTIFICATION_EVENTS_KEY = "notification_events";
    static final String NOTIFICATION_EVENTS_STORE = "QuinoaNotificationEvents";
    private SharedPreferences preferences;

    public QuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        preferences = quinoaContext.getSharedPreferences(NOTIFICATION_EVENTS_STORE);
    }

    private Set<QuinoaNotificationEvent> loadSet() {
        // When nothing is stored yet, the default "[]" parses to an empty set.
        String eventsJson = preferences.getString(NOTIFICATION_EVENTS_KEY, "[]");
        return GlobalGson.INSTANCE.fromJson(eventsJson, new TypeToken<HashSet<QuinoaNotificationEvent>>() {}.getType());
    }

    private void saveSet(Set<QuinoaNotificationEvent> eventsSet) {
        String eventsJson = GlobalGson.INSTANCE.toJson(eventsSet);
        // apply writes the change asynchronously and does not report failure.
        preferences.edit().putString(NOTIFICATION_EVENTS_KEY, eventsJson).apply();
    }

    public Set<QuinoaNotificationEvent> getAllNotificationEvents() {
        return loadSet();
    }

    public void removeNotificationEvent(QuinoaNotificationEvent notificationEvent) {
        Set<QuinoaNotificationEvent> eventSet = loadSet();
        // Removing an event that is not present leaves the set unchanged but still rewrites it.
        eventSet.remove(notificationEvent);
        saveSet(eventSet);
    }

    public void saveNotificationEvent(QuinoaNotificationEvent notificationEvent) {
        Set<QuinoaNotificationEvent> eventSet = loadSet();
        eventSet.add(notificationEvent);
        saveSet(eventSet);
    }

}
