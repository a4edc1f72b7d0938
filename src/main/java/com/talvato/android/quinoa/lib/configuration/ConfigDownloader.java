/*
 * Downloads the remote sensor configuration over HTTP and turns the reply into a ConfigUpdate.
 * download builds the request URL with wifi, debug and testing query parameters and sends a
 * blocking GET through a client with two extra interceptors. parseResponse then reads the JSON
 * body, stores the SDK active flag and, unless the downloader is in device-info mode, converts the
 * sensor settings and keeps a valid notification. Every exception on this path ends as a
 * DOWNLOAD_FAILURE update rather than propagating. The caller is expected to pass download's
 * result to onPostExecute, which notifies callbacks and broadcasts a force start or force stop to
 * the restart receiver.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigDownloader {

    private static final Tracer TRACER = new Tracer("ConfigDownloader");

    /**
     * Starts with the constructor's initial callbacks and grows through addCallback; each entry is
     * notified in onPostExecute, except in device-info mode.
     */
    private final List<ConfigUpdateCallback> callbacks = new ArrayList<>(5);
    private final QuinoaContext quinoaContext;
    private final QuinoaNotificationManager quinoaNotificationManager;
    /**
     * Receives the SDK active flag from every parsed response and supplies debug mode for the
     * request URL.
     */
    private final SdkManager sdkManager;
    // true when only the device info is logged and the SDK active state is checked
    private final boolean logDeviceInfoAndCheckSdkState;

    /**
     * The initial callbacks are copied into this object's own list, so adding to the caller's list
     * afterwards does not change who is notified.
     */
    public ConfigDownloader(final List<ConfigUpdateCallback> initialCallbacks,
                            final QuinoaContext quinoaContext,
                            final QuinoaNotificationManager quinoaNotificationManager,
                            final SdkManager sdkManager,
                            final boolean logDeviceInfoAndCheckSdkState) {
        callbacks.addAll(initialCallbacks);
        this.quinoaContext = quinoaContext;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.sdkManager = sdkManager;
        this.logDeviceInfoAndCheckSdkState = logDeviceInfoAndCheckSdkState;
    }

    /**
     * An unknown component name is traced and skipped, so the rest of the config is still applied;
     * a value that is not a map fails the cast, and parseResponse then reports a download failure.
     */
    private void addComponents(final SensorConfigSettings sensorConfigSettings,
                               final Map<String, Object> componentsMap) {
        for (String componentKey : componentsMap.keySet()) {
            // Look up the SensorComponentType by name
            SensorComponentTypes type = SensorComponentTypes.getByName(componentKey);
            if (null != type) {
                sensorConfigSettings.addSensorSection(type, (Map<String, Object>) componentsMap.get(componentKey));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing SensorComponentType for " + componentKey));
            }
        }
    }

    /**
     * Follows the same rule as addComponents: unknown type names are traced and skipped.
     */
    private void addDataCollectionConfigs(final SensorConfigSettings sensorConfigSettings,
                                          final Map<String, Object> settings) {
        for (String typeKey : settings.keySet()) {
            DataCollectionConfigType type = DataCollectionConfigType.getByName(typeKey);
            if (null != type) {
                sensorConfigSettings.addDataCollectionSection(type, (Map<String, Object>) settings.get(typeKey));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing DataCollectionConfigType for " + typeKey));
            }
        }
    }

    /**
     * Follows the same rule as addComponents, for the general sections.
     */
    private void addGeneralConfigs(final SensorConfigSettings sensorConfigSettings,
                                   final Map<String, Object> settings) {
        for (String typeKey : settings.keySet()) {
            GeneralConfigType type = GeneralConfigType.getByName(typeKey);
            if (null != type) {
                sensorConfigSettings.addGeneralSection(type, (Map<String, Object>) settings.get(typeKey));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing GeneralConfigType for " + typeKey));
            }
        }
    }

    /**
     * Built anew for each client, so the opt-out state it carries is read at the moment of each
     * download.
     */
    private DeviceInfoParamsInterceptor getDeviceInfoParamsInterceptor() {
        final DeviceServices deviceServices = new DeviceServices(quinoaContext);
        final SdkManager sdkManager = new SdkManager(quinoaContext);
        final boolean isUserOptedOut = Sense360.isUserOptedOut(quinoaContext.getContext());
        return new DeviceInfoParamsInterceptor(deviceServices, sdkManager, isUserOptedOut);
    }

    /**
     * Any exception while reading or converting, including a missing body or malformed JSON, is
     * caught below and returned as DOWNLOAD_FAILURE.
     */
    private ConfigUpdate parseResponse(final Response response) {
        try {
            String tracePrefix = (this.logDeviceInfoAndCheckSdkState)? "Log Device Info and Check SDK State " : "";
            TRACER.trace(tracePrefix + "HTTP Code is " + response.code());
            // The body is read once into a string before the status check, so an error response's
            // body can still be logged; an OkHttp body cannot be read a second time.
            final String responseString = response.body().string();
            // isSuccessful is true only for status codes 200 to 299.
            if (!response.isSuccessful()) {
                TRACER.traceWarning("Received bad response with status code " + response.code() + ": " + responseString);
                return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
            }

            TRACER.trace("Received response: " + responseString);

            // parse the config from the response
            final ConfigDownloadResponse downloadResponse = GlobalGson.INSTANCE.fromJson(responseString,
                    ConfigDownloadResponse.class);
            Boolean isSdkActive = downloadResponse.getIsSdkActive();
            // The flag is stored before the mode branch, so both modes update it, even if
            // conversion later fails and the update is reported as a failure.
            sdkManager.setSdkActive(isSdkActive);

            ConfigUpdate configUpdate;
            // In device-info mode the result has null sensor settings and the notification is
            // never read.
            if (logDeviceInfoAndCheckSdkState) {
                // return early after setting the SdkActive state
                ConfigSettingsStatusResult result =
                        new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, null, isSdkActive);
                configUpdate = new ConfigUpdate(result);
            } else {
                QuinoaNotification notification = downloadResponse.getNotification();
                TRACER.trace("Received notification: " + notification);
                // An invalid notification is dropped, but the rest of the config is still
                // delivered.
                if (notification != null && !new QuinoaNotificationValidator().isValid(notification)) {
                    notification = null;
                }

                // Throws ConfigDownloadException if the sensor config or a required part is
                // missing; the catch below turns that into a failure update.
                SensorConfigSettings sensorConfigSettings =
                        convertToSensorConfigSettings(downloadResponse.getSensorConfigDownloadResponse());
                ConfigSettingsStatusResult result =
                        new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, sensorConfigSettings,
                                isSdkActive);
                configUpdate = new ConfigUpdate(result, notification);
            }
            return configUpdate;
        } catch (Exception e) {
            TRACER.traceError(e);
            return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
        }
    }

    /**
     * A callback added here is notified from the next onPostExecute onward.
     */
    public void addCallback(final ConfigUpdateCallback newCallback) {
        callbacks.add(newCallback);
    }

    /**
     * Wifi state is sampled when the URL is built; for example, on wifi, in debug mode with
     * testing feature 7, the result is the base URL plus ?w=true&debug=1&test=7.
     */
    HttpUrl buildUrl(ConfigDownloadRequest currentRequest) {
        boolean isOnWifi = new DeviceServices(quinoaContext).isWifiConnected();
        final String wifiString = Boolean.toString(isOnWifi);

        // HttpUrl.parse returns null for a base URL it cannot parse, so newBuilder then throws and
        // download reports a failure.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(getBaseUrl()).newBuilder();
        urlBuilder.addQueryParameter("w", wifiString);

        if (sdkManager.isInDebugMode()) {
            urlBuilder.addQueryParameter("debug", String.valueOf(1));
        }

        if (currentRequest.hasTestingFeature()) {
            urlBuilder.addQueryParameter("test", String.valueOf(currentRequest.getTestingFeatureId()));
        }

        return urlBuilder.build();
    }

    /**
     * Every required part is checked before the settings object is created, so an incomplete
     * response never yields partial settings; the name may be null.
     */
    protected SensorConfigSettings convertToSensorConfigSettings(final SensorConfigDownloadResponse downloadSensorConfig)
            throws ConfigDownloadException {
        if (downloadSensorConfig == null) {
            throw new ConfigDownloadException("Sensor config cannot be null.");
        }

        final Integer id = downloadSensorConfig.getId();
        String name = downloadSensorConfig.getName();

        if (id == null) {
            throw new ConfigDownloadException("Missing config id");
        }

        Map<String, Object> componentsMap = (Map) downloadSensorConfig.getSettings().get("COMPONENTS");
        if (componentsMap == null) {
            throw new ConfigDownloadException("Missing component settings");
        }

        Map<String, Object> generalSettings = (Map<String, Object>) downloadSensorConfig.getSettings().get("GENERAL");
        if (generalSettings == null) {
            throw new ConfigDownloadException("Missing general settings");
        }

        Map<String, Object> dataCollectionSettings = (Map<String, Object>) downloadSensorConfig.getSettings().get("DATA_COLLECTION");
        if (dataCollectionSettings == null) {
            throw new ConfigDownloadException("Missing data collection settings");
        }

        // Sections are added in a fixed order: components, then general, then data collection.
        final SensorConfigSettings sensorConfigSettings = new SensorConfigSettings(id, name);
        addComponents(sensorConfigSettings, componentsMap);
        addGeneralConfigs(sensorConfigSettings, generalSettings);
        addDataCollectionConfigs(sensorConfigSettings, dataCollectionSettings);

        TRACER.trace("Converted response: " + sensorConfigSettings);
        return sensorConfigSettings;
    }

    /**
     * Only the first request is used; an empty argument list throws inside the try and ends as a
     * failure update.
     */
    ConfigUpdate download(final ConfigDownloadRequest... params) {
        try {
            // append the wifi, debug and testing parameters to the request url
            final HttpUrl finalUrl = buildUrl(params[0]);
            TRACER.trace("Getting configuration from url " + finalUrl);
            final Request request = new Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build();

            // send the request straight away
            final OkHttpClient okHttpClient = getOkHttpClient(params[0].getUserId());
            // execute blocks the calling thread until the response arrives or the call fails.
            final Response response = okHttpClient.newCall(request).execute();

            return parseResponse(response);
        } catch (Exception ex) {
            // Network and URL errors are handed to the handler for logging, and the caller still
            // gets a failure update.
            getHttpExceptionHandler().handle(TRACER, ex);

            return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
        }
    }

    String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getConfigurationEndpoint();
    }

    HttpExceptionHandler getHttpExceptionHandler() {
        return new HttpExceptionHandler();
    }

    /**
     * newBuilder derives a client from the shared one, keeping its settings and adding the
     * interceptors only to this copy; they run in the order added, query parameters first.
     */
    OkHttpClient getOkHttpClient(String userId) {
        return
                OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                        .addInterceptor(new QueryParamsInterceptor(quinoaContext, userId))
                        .addInterceptor(getDeviceInfoParamsInterceptor())
                        .build();
    }

    /**
     * Callbacks are skipped in device-info mode, but the restart broadcast below is sent in both
     * modes; a failed download sends nothing.
     */
    void onPostExecute(final ConfigUpdate configUpdate) {
        if (callbacks != null && !this.logDeviceInfoAndCheckSdkState) {
            for (ConfigUpdateCallback callback : callbacks) {
                callback.statusChanged(configUpdate);
            }
        }

        // After a successful download that carries an isSdkActive value, tell the restart
        // receiver to force start or force stop the SDK.
        if (configUpdate.getStatus() == ConfigSettingsStatus.DOWNLOAD_SUCCESS) {
            if (configUpdate.hasSdkActiveValue()) {
                TRACER.trace("Received isSdkActive = " + configUpdate.isSdkActive());
                Intent intent = quinoaContext.createIntent(RestartReceiver.class);
                if (configUpdate.isSdkActive()) {
                    intent.setAction(RestartReceiver.ACTION_FORCE_START);
                } else {
                    intent.setAction(RestartReceiver.ACTION_FORCE_STOP);
                }
                quinoaContext.sendBroadcast(intent);
            }
        }
    }
}
