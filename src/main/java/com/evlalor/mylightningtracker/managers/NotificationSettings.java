package com.evlalor.mylightningtracker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The device's registration with the lightning server. The first load registers the device
 * (POST /devices) and keeps the token it answers; alerts are on only while a token is kept.
 */
public class NotificationSettings {
    private static final String TAG = "NotificationSettings";
    private static final String PREFS = "notification_settings";
    private static final String TOKEN = "token";

    /**
     * True while a registration task is queued or running, so at most one runs at a time.
     */
    private static final AtomicBoolean registering = new AtomicBoolean();

    /**
     * Registers the device in the background unless it has a token already.
     */
    public static void load(final Context context) {
        final Context appContext = context.getApplicationContext();
        // When the token is already stored, the flag is never touched.
        if (getToken(appContext) != null || !registering.compareAndSet(false, true)) {
            return;
        }

        LightningServer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because a registration can finish between the first check and
                    // the compareAndSet.
                    if (getToken(appContext) != null) {
                        return;
                    }

                    // Gson returns null for an empty body, which the next check treats like a
                    // missing token.
                    final JsonObject answer = new Gson().fromJson(LightningServer.post("/devices", "{}"), JsonObject.class);
                    if (answer == null || !answer.has(TOKEN) || answer.get(TOKEN).isJsonNull()) {
                        // Thrown so the missing token takes the same path as a network failure:
                        // logged, flag cleared.
                        throw new JsonParseException("no token");
                    }

                    // commit writes before returning, so listeners told below already read the
                    // token.
                    prefs(appContext).edit().putString(TOKEN, answer.get(TOKEN).getAsString()).commit();
                    ConsentManager.notifyStatusChanged();
                } catch (final IOException | RuntimeException ex) {
                    // Failures are only logged; the next load tries again.
                    Log.w(TAG, "Device not registered: " + ex);
                } finally {
                    // Cleared on every outcome; otherwise no later load could register.
                    registering.set(false);
                }
            }
        });
    }

    /**
     * The token the server gave this device, or null while it is not registered.
     */
    public static String getToken(final Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
