package com.evlalor.mylightningtracker.managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The lightning server the app talks to (strikes, radar time, device registration, alert
 * location). Its address is the system property "mylightningtracker.server", by default
 * https://www.developer.example. Requests run one after the other on a background thread.
 */
public class LightningServer {
    private static final String TAG = "LightningServer";
    private static final String DEFAULT_SERVER = "https://www.developer.example";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A single thread runs the requests one after the other; as a daemon, it does not keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "lightning-server");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The last location and radius the server accepted for a token, so an unchanged one is not
     * sent again.
     */
    private static String lastLocationSent;

    public static void execute(final Runnable task) {
        executor.execute(task);
    }

    static String get(final String pathAndQuery) throws IOException {
        return request("GET", pathAndQuery, null);
    }

    static String post(final String path, final String json) throws IOException {
        return request("POST", path, json);
    }

    /**
     * Runs a request and returns the answer's body; any status other than 2xx is an IOException.
     */
    private static String request(final String method, final String path, final String json) throws IOException {
        final String server = System.getProperty("mylightningtracker.server", DEFAULT_SERVER).replaceAll("/+$", "");
        final HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Ten seconds each for connecting and for reading.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }

            final int status = connection.getResponseCode();
            // Only 2xx passes: 204 returns its body, while 404 or 500 becomes an IOException.
            if (status / 100 != 2) {
                throw new IOException(method + " " + path + ": HTTP " + status);
            }

            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The body is read as UTF-8, whatever the Content-Type says.
                return body.toString("UTF-8");
            }
        } finally {
            // Disconnects on every path, including errors.
            connection.disconnect();
        }
    }

    /**
     * Sends the location alerts are measured from, with the notification radius, unless the
     * server already has exactly these. Without a location only the radius is sent. Runs on the
     * server thread.
     */
    public static void sendLocation(final Context context, final String token, final Double latitude, final Double longitude) {
        final JsonObject body = new JsonObject();
        if (latitude != null && longitude != null) {
            body.addProperty("latitude", latitude);
            body.addProperty("longitude", longitude);
        }
        body.addProperty("radius", SettingsPreferences.getRadius(context));

        // The key is the token followed by the JSON, so a change in the token, location or radius
        // gives a new key and a new send.
        final String sent = token + body;
        // Read and written without a lock, so this relies on running only on the server thread.
        if (sent.equals(lastLocationSent)) {
            return;
        }

        try {
            post("/devices/" + token + "/location", body.toString());
            // Recorded only after the server accepted it, so a failed send is tried again next
            // time.
            lastLocationSent = sent;
        } catch (final IOException ex) {
            Log.w(TAG, "Location not sent: " + ex);
        }
    }
}
