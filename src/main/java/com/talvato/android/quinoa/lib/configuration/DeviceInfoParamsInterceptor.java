/*
 * An OkHttp interceptor that appends device and SDK state as query parameters to each request's
 * URL before passing the request on. Build values and the stopped flags are captured once at
 * construction. Connectivity, location and Play services values are read from DeviceServices on
 * every request.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.os.Build;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which registers current device info and adds it to the parameters of every HTTP request
 */

public class DeviceInfoParamsInterceptor implements Interceptor {

    private static final Tracer TRACER = new Tracer("DeviceInfoParamsInterceptor");

    private final int androidVersion;
    private final String deviceModel;
    private final String deviceName;
    /**
     * Captured at construction, so a later start or stop of the SDK is not reflected until a new
     * interceptor is built.
     */
    private final boolean isSdkStopped;
    private final boolean isPermanentlyStopped;

    private DeviceServices deviceServices;

    public DeviceInfoParamsInterceptor(final DeviceServices deviceServices, final SdkManager sdkManager,
                                       final boolean isPermanentlyStopped) {

        this.deviceServices = deviceServices;

        // These values are registered at the moment of construction
        androidVersion = Build.VERSION.SDK_INT;
        deviceName = Build.DEVICE;
        deviceModel = Build.MODEL;

        isSdkStopped = !sdkManager.isSdkStarted();

        this.isPermanentlyStopped = isPermanentlyStopped;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {

        final Request original = chain.request();
        final HttpUrl originalHttpUrl = original.url();

        // OkHttp's addQueryParameter appends rather than replaces, so if the URL already has one
        // of these names it keeps both copies.
        final HttpUrl url = originalHttpUrl.newBuilder()
                .addQueryParameter(
                        "wc", String.valueOf(deviceServices.isWifiConnected()))
                .addQueryParameter(
                        "gps", String.valueOf(deviceServices.isGpsEnabled()))
                .addQueryParameter(
                        "net", String.valueOf(deviceServices.isNetworkLocationProviderEnabled()))
                .addQueryParameter(
                        "asdk", String.valueOf(androidVersion))
                .addQueryParameter(
                        "dev", deviceName)
                .addQueryParameter(
                        "model", deviceModel)
                .addQueryParameter(
                        "gp", String.valueOf(deviceServices.getGooglePlayServicesVersion()))
                .addQueryParameter(
                        "loc", String.valueOf(deviceServices.isLocationServicesEnabled()))
                .addQueryParameter(
                        "stop", String.valueOf(isSdkStopped))
                .addQueryParameter(
                        "pstop", String.valueOf(isPermanentlyStopped))
                .build();

        // Logs the full URL, including the added parameters.
        TRACER.trace("Executing request: " + url);

        final Request.Builder requestBuilder = original.newBuilder()
                .url(url);

        final Request request = requestBuilder.build();
        // Only the URL is replaced; newBuilder carries over the method, headers and body.
        return chain.proceed(request);
    }

}
