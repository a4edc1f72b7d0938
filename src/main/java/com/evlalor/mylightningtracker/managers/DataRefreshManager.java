package com.evlalor.mylightningtracker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.evlalor.mylightningtracker.models.LightningStrike;
import com.evlalor.mylightningtracker.models.SavedLocation;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the strikes of the time window from the lightning server and hands them to the
 * registered listeners; on the way it sends the alert location and radius when they changed,
 * keeps the radar frame time and announces an alert newer than the last one announced.
 */
public class DataRefreshManager {
    private static final String TAG = "DataRefreshManager";
    private static final String PREFS = "refresh_status";
    private static final String LAST_ALERT = "last_alert_time";

    /**
     * False until a fetch succeeds; while false, each refresh asks the map for a full reload.
     */
    public static boolean loaded;

    /**
     * True while a refresh is queued but has not started.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();

    /**
     * The answer of GET /strikes.
     */
    static class StrikesAnswer {
        /**
         * Filled by Gson by field name; a missing field stays 0 or null.
         */
        long radarTimestamp;
        long alertTime;
        List<Strike> strikes;
    }

    static class Strike {
        double latitude;
        double longitude;
        long time;
    }

    /**
     * Starts a refresh on the server thread and returns at once. A refresh asked for while one is
     * still waiting to start is the same one.
     */
    public static void refresh(final Context context) {
        // Until a fetch has succeeded, every refresh asks the map for a full reload.
        if (!loaded) {
            RefreshStatus.setNeedsRefresh(true);
        }

        final Context appContext = context.getApplicationContext();
        // Only one refresh waits at a time: three calls before it starts give one load.
        if (queued.compareAndSet(false, true)) {
            LightningServer.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared before loading, so a refresh asked during a load queues another one
                    // after it.
                    queued.set(false);
                    load(appContext);
                }
            });
        }
    }

    private static void load(final Context context) {
        final String token = NotificationSettings.getToken(context);
        // The alert location is only sent with a device token.
        if (token != null && token.length() > 0) {
            // A fixed location takes precedence over the device location.
            final SavedLocation fixed = SettingsPreferences.getFixedLocation(context);
            if (fixed != null) {
                LightningServer.sendLocation(context, token, fixed.getLatitude(), fixed.getLongitude());
            } else {
                final Location device = LocationHelper.getLocation(context);
                // Without a device location, only the radius goes out.
                LightningServer.sendLocation(context, token, device == null ? null : device.getLatitude(), device == null ? null : device.getLongitude());
            }
        }

        final StrikesAnswer answer;
        try {
            // A missing token goes out as an empty parameter.
            answer = parse(LightningServer.get("/strikes?token=" + (token == null ? "" : token) + "&minutes=" + SettingsPreferences.getTimeWindow(context)));
        } catch (final IOException | JsonParseException ex) {
            // On failure nothing is announced, and loaded stays as it was.
            Log.w(TAG, "Strikes not loaded: " + ex);
            return;
        }

        final HashSet<LightningStrike> strikes = new HashSet<LightningStrike>();
        if (answer.strikes != null) {
            for (final Strike strike : answer.strikes) {
                if (strike != null)
                    strikes.add(new LightningStrike(strike.latitude, strike.longitude, strike.time));
            }
        }

        RefreshStatus.setRadarTimestamp(answer.radarTimestamp);
        loaded = true;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only an alert strictly newer than the stored one is announced, and the stored time
        // survives restarts, so each alert is announced once; an alertTime of 0 never is.
        if (answer.alertTime > prefs.getLong(LAST_ALERT, 0)) {
            prefs.edit().putLong(LAST_ALERT, answer.alertTime).apply();
            RefreshStatus.setAlertTime(answer.alertTime);
            RefreshStatus.setNotificationTime(answer.alertTime);
            ConsentManager.notifyStatusChanged();
        }

        ConsentManager.notifyStrikesReceived(strikes);
    }

    /**
     * An empty answer is a JsonParseException like a malformed one.
     */
    private static StrikesAnswer parse(final String json) {
        // Gson gives null for an empty or blank body.
        final StrikesAnswer answer = new Gson().fromJson(json, StrikesAnswer.class);
        if (answer == null) {
            throw new JsonParseException("empty answer");
        }
        return answer;
    }
}
