package com.talvato.android.quinoa.lib.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the SDK. Callers derive their own clients from it with newBuilder, which
 * share its connection pool and dispatcher.
 */
public final class OkHttpSingleton {

    /**
     * Each timeout applies separately to connecting, reading and writing, not to a whole call.
     */
    private static final long TIMEOUT_SECS = 30;

    private static OkHttpSingleton instance;

    private final OkHttpClient okHttpClient;

    private OkHttpSingleton() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized, so concurrent first calls still build a single client.
     */
    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null) {
            instance = new OkHttpSingleton();
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
