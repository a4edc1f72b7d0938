/*
 * Stores the SDK's flags and settings in one multi-process preference store named by SDK_STORE.
 * Each setter writes a single key and commits with apply, and each getter returns a fixed default
 * when the key is absent. The foreground service config comes from JSON saved by
 * saveForegroundServiceConfig when present; otherwise it comes from manifest meta-data, and it
 * falls back to a disabled config when neither can be read. The bad-area stop time and the shutoff
 * day count together decide whether the shutoff window has elapsed.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

public class SdkManager {

    static final long BAD_AREA_SHUTOFF_DURATION_MILLIS = TimeConstants.DAY.numMs(7L);

    static final String BAD_AREA_SDK_STOP_KEY = "bad_area_sdk_stop";
    static final String DATA_OPTOUT_KEY = "data_optout";
    static final String DEBUG_MODE_KEY = "debug_mode";
    static final String FOREGROUND_SERVICE_CONFIG_KEY = "foreground_service_config";
    static final String MORE_INFO_ACTIVITY_NAME_KEY = "more_info_activity_name";
    static final String OPTED_OUT_STOP_KEY = "permanently_stopped";
    static final String SDK_ACTIVE_KEY = "sdk_active";
    static final String SDK_STARTED_KEY = "sdk_started";
    static final String SDK_STORE = "QuinoaSdk";
    static final String SHOW_SURVEY_NOTIFICATIONS = "show_survey_notifications";
    static final String SHUTOFF_DAYS_KEY = "shutoff_days";
    /**
     * Window length in days used when SHUTOFF_DAYS_KEY has never been set.
     */
    public static final int SHUTOFF_DAYS_DEFAULT_DURATION = 7;

    /**
     * Returned when metadata is unavailable or the saved JSON cannot be parsed: disabled, no
     * click-through, empty title and message.
     */
    private static final ForegroundServiceConfig disabledForegroundService =
            new ForegroundServiceConfig(false, false, "", "");
    private final static Tracer TRACER = new Tracer(SdkManager.class.getSimpleName());
    private QuinoaContext quinoaContext;
    private SharedPreferences preferences;

    public SdkManager(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
        // Every getter and setter in this class reads or writes this one store.
        preferences = quinoaContext.getMultiProcessSharedPreferences(SDK_STORE);
    }

    public boolean canShowSurveyNotifications() {
        // Survey notifications are allowed until explicitly turned off.
        return preferences.getBoolean(SHOW_SURVEY_NOTIFICATIONS, true);
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        String fgServiceJson = preferences.getString(FOREGROUND_SERVICE_CONFIG_KEY, null);
        // With no saved JSON, the defaults come from manifest meta-data instead.
        if (fgServiceJson == null) {
            Bundle metaData = quinoaContext.getApplicationMetaData();
            if (metaData == null) {
                TRACER.traceError(new RuntimeException("Unable to retrieve application metadata"));
                return disabledForegroundService;
            }

            boolean enableForegroundService = metaData.getBoolean("com.talvato.default_enable_foreground_service");
            String notificationTitle = metaData.getString("com.talvato.default_foreground_service_notification_title");
            String notificationMessage = metaData.getString("com.talvato.default_foreground_service_notification_message");
            boolean clickOpensMainApp = metaData.getBoolean("com.talvato.foreground_notification_click_opens_app");
            // Missing keys give false for the booleans, null for the strings and -1 for the
            // notification id.
            int notificationId = metaData.getInt("com.talvato.third_party_notification_id", -1);
            String moreInfoActivityName = metaData.getString("com.talvato.custom_more_info_activity", null);

            return new ForegroundServiceConfig(
                    enableForegroundService,
                    clickOpensMainApp,
                    notificationTitle,
                    notificationMessage,
                    notificationId,
                    moreInfoActivityName);
        } else {
            try {
                // Parses JSON written by saveForegroundServiceConfig; any parse failure is traced
                // and yields the disabled config.
                return GlobalGson.INSTANCE.fromJson(fgServiceJson, ForegroundServiceConfig.class);
            } catch (Exception e) {
                TRACER.traceError(e);
                return disabledForegroundService;
            }
        }
    }

    public boolean haveShutoffDaysPassedSinceStoppingSdkDueToBadArea(TimeHelper timeHelper) {
        long currentTimeMillis = timeHelper.getCurrentTimeInMills();
        int shutoffDays = preferences.getInt(SHUTOFF_DAYS_KEY, SHUTOFF_DAYS_DEFAULT_DURATION);
        long shutoffMillis = TimeConstants.DAY.numMs(shutoffDays);
        // If no stop time was saved, the default is now minus the window, so the difference equals
        // the window and the check returns true. Example with the 7-day default: a stop 3 days ago
        // gives false, and a stop 7 or more days ago gives true.
        long badAreaSdkStopTime = preferences.getLong(BAD_AREA_SDK_STOP_KEY, currentTimeMillis - shutoffMillis);
        return currentTimeMillis - badAreaSdkStopTime >= shutoffMillis;
    }

    public boolean isInDebugMode() {
        return preferences.getBoolean(DEBUG_MODE_KEY, false);
    }


    boolean isOptedOut() {
        return preferences.getBoolean(OPTED_OUT_STOP_KEY, false);
    }

    boolean isOptedOutOfData() {
        return preferences.getBoolean(DATA_OPTOUT_KEY, false);
    }

    public boolean isSdkActive() {
        // The SDK counts as active when the key is missing; setSdkActive(null) removes the key,
        // which restores this default.
        return preferences.getBoolean(SDK_ACTIVE_KEY, true);
    }

    public boolean isSdkStarted() {
        return preferences.getBoolean(SDK_STARTED_KEY, false);
    }

    public void saveBadAreaSdkStopTime(TimeHelper timeHelper) {
        long time = timeHelper.getCurrentTimeInMills();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(BAD_AREA_SDK_STOP_KEY, time);
        // apply commits asynchronously, so a crash right after this call can lose the write.
        editor.apply();
    }

    void saveForegroundServiceConfig(ForegroundServiceConfig config) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FOREGROUND_SERVICE_CONFIG_KEY, GlobalGson.INSTANCE.toJson(config));
        editor.apply();
    }

    void setInDebugMode(boolean debugMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEBUG_MODE_KEY, debugMode);
        editor.apply();
    }

    public void setIsOptedOutOfData(boolean optedOut) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DATA_OPTOUT_KEY, optedOut);
        editor.apply();
    }

    void setOptedOut(boolean optedOut) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OPTED_OUT_STOP_KEY, optedOut);
        editor.apply();
    }

    public void setSdkActive(Boolean active) {
        SharedPreferences.Editor editor = preferences.edit();
        // Null removes the key, so isSdkActive goes back to its default of true.
        if (active != null) {
            editor.putBoolean(SDK_ACTIVE_KEY, active);
        } else {
            editor.remove(SDK_ACTIVE_KEY);
        }
        editor.apply();
    }

    void setSdkStarted(boolean started) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SDK_STARTED_KEY, started);
        editor.apply();
    }

    void setShowSurveyNotifications(boolean canShowSurveyNotifications) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_SURVEY_NOTIFICATIONS, canShowSurveyNotifications);
        editor.apply();
    }

    public void setShutoffDays(int shutoffDays) {
        SharedPreferences.Editor editor = preferences.edit();
        // The value is stored without checks; 0 makes the window empty, so the shutoff check
        // passes whenever the stop time is not in the future.
        editor.putInt(SHUTOFF_DAYS_KEY, shutoffDays);
        editor.apply();
    }
}
