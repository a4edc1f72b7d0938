package com.elnezo.cuebiqsdk.network;

import com.elnezo.cuebiqsdk.api.ApiConfiguration;
import com.elnezo.cuebiqsdk.api.Environment;
import com.elnezo.cuebiqsdk.api.GzipRequestInterceptor;
import com.elnezo.cuebiqsdk.api.HttpLoggingInterceptor;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {

    /**
     * Built eagerly at class load, so workingEnvironment is read once; changing it later does not
     * alter the logging level.
     */
    private static final OkHttpClientProvider instance = new OkHttpClientProvider();
    private OkHttpClient okHttpClient;

    public static OkHttpClientProvider get(){
        return instance;
    }

    private OkHttpClientProvider(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new GzipRequestInterceptor());

        // Added after the gzip interceptor, so it logs requests as that interceptor left them.
        // Full bodies are logged outside PRODUCTION.
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT).setLevel(
                ApiConfiguration.workingEnvironment == Environment.PRODUCTION ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);

        okHttpClient = builder.build();
    }

    public OkHttpClient getHTTPClient(){
        return okHttpClient;
    }

}
