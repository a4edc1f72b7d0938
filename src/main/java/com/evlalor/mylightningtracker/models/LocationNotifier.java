package com.evlalor.mylightningtracker.models;

import android.content.Context;
import android.location.Location;

import com.evlalor.mylightningtracker.managers.LightningServer;
import com.evlalor.mylightningtracker.managers.NotificationSettings;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;

/**
 * Reports the device's location to the lightning server as it changes, so alerts follow the
 * device. A device without a token gets no alerts, and while a fixed location is set the
 * server measures from that one instead.
 */
public class LocationNotifier {

    public static void notifyLocationChanged(final Context context, final Location location) {
        // The task keeps the application context, not a possibly finishing activity.
        final Context appContext = context.getApplicationContext();
        // Copied now, so later changes to the Location object do not reach the queued task.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        LightningServer.execute(new Runnable() {
            @Override
            public void run() {
                // Token and fixed location are read when the task runs, not when it was queued.
                final String token = NotificationSettings.getToken(appContext);
                // An empty token counts as no token.
                if (token == null || token.length() == 0 || SettingsPreferences.getFixedLocation(appContext) != null) {
                    return;
                }

                LightningServer.sendLocation(appContext, token, latitude, longitude);
            }
        });
    }
}
