/*
 * Adds six query parameters to every request that passes through an OkHttp client: user and app
 * ids, app version code, Android SDK level, device model and library version name. All six values
 * are read once in the constructor and reused for each request.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.Build;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class QueryParamsInterceptor implements Interceptor {
    private static final Tracer TRACER = new Tracer("QueryParamsInterceptor");

    private String appId;
    private String userId;
    private int androidVersion;
    private int appVersionCode;
    private String deviceModel;
    private String sdkVersion;

    public QueryParamsInterceptor(QuinoaContext quinoaContext, String userId) {
        this.appId = quinoaContext.getAppId();
        this.userId = userId;
        this.appVersionCode = quinoaContext.getAppVersionCode();
        this.androidVersion = Build.VERSION.SDK_INT;
        this.deviceModel = Build.MODEL;
        this.sdkVersion = BuildConfig.VERSION_NAME;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // addQueryParameter appends rather than replaces, so a URL that already has one of these
        // names ends up carrying both values.
        HttpUrl url = request.url().newBuilder()
                .addQueryParameter("user_id", userId)
                .addQueryParameter("app_id", appId)
                .addQueryParameter("v", String.valueOf(appVersionCode))
                .addQueryParameter("a", String.valueOf(androidVersion))
                .addQueryParameter("m", deviceModel)
                .addQueryParameter("sdkv", sdkVersion)
                .build();

        TRACER.trace("Executing request: " + url);

        // OkHttp requests are immutable, so a copy with the new URL is sent on, keeping the
        // original method, headers and body.
        Request newRequest = request.newBuilder().url(url).build();
        return chain.proceed(newRequest);
    }
}
