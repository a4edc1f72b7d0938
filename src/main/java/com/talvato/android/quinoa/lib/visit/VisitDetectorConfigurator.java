/*
 * Stores visit detector state and tuning values in one multi-process SharedPreferences store and
 * reads them back with defaults supplied by the caller. Tuning values are longs written by the
 * save methods, and each getter returns the default passed in until its key has been saved.
 * Location data is kept as JSON: the last arrival as one LocationWrapper and the recent history as
 * an ArrayDeque, both handled by the Gson given to the constructor. Every write goes through
 * SharedPreferences.Editor.apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

public class VisitDetectorConfigurator {
    static final String INTERVAL_STATIONARY_KEY = "interval_stationary";
    static final String INTERVAL_MOVING_KEY = "interval_moving";
    static final String LOC_REQUEST_EXPIRATION_MS_KEY = "loc_request_expiration_ms";
    static final String LOC_REQUEST_INTERVAL_MS_KEY = "loc_request_interval_ms";
    static final String MOVING_THRESHOLD_KEY = "moving_threshold";
    static final String STOPPED_MOVING_THRESHOLD_KEY = "stopped_moving_threshold";
    static final String VISIT_ID_KEY = "visit_id";
    static final String VISIT_STORE = "visit_store";
    static final String LAST_ARRIVAL_KEY = "LAST_ARRIVAL";
    static final String VD_STAGE_KEY = "visit_detector_stage";
    static final String LOCATION_HISTORY_KEY = "visit_location_history";
    /**
     * Gson needs the full generic type to rebuild an ArrayDeque of LocationWrapper; given only the
     * raw class it would not know the element type.
     */
    static final Type LOCATION_DEQUE_TYPE = new TypeToken<ArrayDeque<LocationWrapper>>() {}.getType();
    static final String DEBUG_LOGGING_ENABLED_KEY = "debug_logging_enabled";
    static final String CONFIG_ID_KEY = "config_id";
    static final String LAST_VISIT_OBFUSCATED = "last_visit_obfuscated";
    static final String MAX_ACCURACY_TRAVEL_M_KEY = "max_accuracy_travel_ms";
    static final String MAX_ACCURACY_STATIONARY_M_KEY = "max_accuracy_stationary_ms";
    static final String MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M_KEY = "min_departure_radius_for_bad_accuracy_m";
    static final String NO_LOCATION_RESET_TIME_MS_KEY = "no_location_reset_time_ms";
    static final String PARENT_CORRELATION_ID_KEY = "parent_correlation_id";
    static final String MIN_LOC_UPDATE_INTERVAL_MS = "min_loc_update_interval_ms";

    private SharedPreferences preferences;
    private Gson gson;

    public VisitDetectorConfigurator(QuinoaContext quinoaContext, final Gson gson) {
        // Every instance opens the same VISIT_STORE name, so separate configurators, and other
        // processes of the app, see the same stage, counters and values.
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(VISIT_STORE);
        this.gson = gson;
    }

    /**
     * Stores the new id before returning it, so later loadParentCorrelationId calls return this
     * same value.
     */
    String generateAndSaveParentCorrelationId() {
        String newParentCorrelationId = UUID.randomUUID().toString();
        updateKey(PARENT_CORRELATION_ID_KEY, newParentCorrelationId);
        return newParentCorrelationId;
    }

    /**
     * When no id has been saved, a new random UUID is returned without being stored, so two such
     * calls give different ids.
     */
    String loadParentCorrelationId() {
        return preferences.getString(PARENT_CORRELATION_ID_KEY, UUID.randomUUID().toString());
    }

    /**
     * With no saved stage, the detector is reported as being in the stationary stage.
     */
    String getCurrentStage() {
        return preferences.getString(VD_STAGE_KEY, VisitDetector.STAGE_STATIONARY);
    }

    void saveStoppedMovingThreshold(final long stoppedMovingThreshold) {
        updateKey(STOPPED_MOVING_THRESHOLD_KEY, stoppedMovingThreshold);
    }

    long getStoppedMovingThreshold(final long defaultThreshold) {
        return preferences.getLong(STOPPED_MOVING_THRESHOLD_KEY, defaultThreshold);
    }

    void saveIntervalStationary(final long interval) {
        updateKey(INTERVAL_STATIONARY_KEY, interval);
    }

    long getIntervalStationary(final long intervalStationary) {
        return preferences.getLong(INTERVAL_STATIONARY_KEY, intervalStationary);
    }

    void saveIntervalMoving(final long interval) {
        updateKey(INTERVAL_MOVING_KEY, interval);
    }

    long getIntervalMoving(final long intervalMoving) {
        return preferences.getLong(INTERVAL_MOVING_KEY, intervalMoving);
    }

    void saveLocRequestExpirationMs(final long locRequestExpirationMs) {
        updateKey(LOC_REQUEST_EXPIRATION_MS_KEY, locRequestExpirationMs);
    }

    public long getLocRequestExpirationMs(final long defaultLocRequestExpirationMs) {
        return preferences.getLong(LOC_REQUEST_EXPIRATION_MS_KEY, defaultLocRequestExpirationMs);
    }

    void saveLocRequestIntervalMs(final long locRequestIntervalMs) {
        updateKey(LOC_REQUEST_INTERVAL_MS_KEY, locRequestIntervalMs);
    }

    public long getLocRequestIntervalMs(final long defaultLocRequestIntervalMs) {
        return preferences.getLong(LOC_REQUEST_INTERVAL_MS_KEY, defaultLocRequestIntervalMs);
    }

    void saveMovingThreshold(final long movingThreshold) {
        updateKey(MOVING_THRESHOLD_KEY, movingThreshold);
    }

    long getMovingThreshold(final long movingThreshold) {
        return preferences.getLong(MOVING_THRESHOLD_KEY, movingThreshold);
    }

    void saveMaxAccuracyTravelM(final long maxAccuracyTravelM) {
        updateKey(MAX_ACCURACY_TRAVEL_M_KEY, maxAccuracyTravelM);
    }

    long getMaxAccuracyTravelM(final long defaultMaxAccuracyTravelM) {
        return preferences.getLong(MAX_ACCURACY_TRAVEL_M_KEY, defaultMaxAccuracyTravelM);
    }

    void saveMaxAccuracyStationaryM(final long maxAccuracyStationaryM) {
        updateKey(MAX_ACCURACY_STATIONARY_M_KEY, maxAccuracyStationaryM);
    }

    long getMaxAccuracyStationaryM(final long defaultMaxAccuracyStationaryM) {
        return preferences.getLong(MAX_ACCURACY_STATIONARY_M_KEY, defaultMaxAccuracyStationaryM);
    }

    void saveMinDepartureRadiusForBadAccuracyM(final long minRadiusM) {
        updateKey(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M_KEY, minRadiusM);
    }

    long getMinDepartureRadiusForBadAccuracyM(final long defaultMinDepartureRadiusForBadAccuracyM) {
        return preferences.getLong(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M_KEY, defaultMinDepartureRadiusForBadAccuracyM);
    }

    void saveNoLocationResetTimeMs(final long noLocationResetTimeMs) {
        updateKey(NO_LOCATION_RESET_TIME_MS_KEY, noLocationResetTimeMs);
    }

    long getNoLocationResetTimeMs(final long defaultNoLocationResetTimeMs) {
        return preferences.getLong(NO_LOCATION_RESET_TIME_MS_KEY, defaultNoLocationResetTimeMs);
    }

    void saveMinLocUpdateIntervalMs(final long minLocUpdateIntervalMs) {
        updateKey(MIN_LOC_UPDATE_INTERVAL_MS, minLocUpdateIntervalMs);
    }

    long getMinLocUpdateIntervalMs(final long defaultMinLocUpdateIntervalMs) {
        return preferences.getLong(MIN_LOC_UPDATE_INTERVAL_MS, defaultMinLocUpdateIntervalMs);
    }

    /**
     * The counter is kept as a string. The method reads the last id (0 when absent), adds one,
     * saves the result and returns it, so the first call returns 1 and every call advances the
     * stored counter. Long.valueOf throws NumberFormatException if the stored string is not a
     * number.
     */
    public long getVisitId() {
        long visitId = Long.valueOf(preferences.getString(VISIT_ID_KEY, String.valueOf(0))) + 1;
        updateKey(VISIT_ID_KEY, Long.toString(visitId));
        return visitId;
    }

    void updateStage(final String newStage) {
        updateKey(VD_STAGE_KEY, newStage);
    }

    /**
     * True from the first saveLastArrival until clearLastArrival removes the key.
     */
    boolean hasLastArrival() {
        return preferences.contains(LAST_ARRIVAL_KEY);
    }

    void saveLastArrival(final LocationWrapper locationWrapper) {
        updateKey(LAST_ARRIVAL_KEY, gson.toJson(locationWrapper));
    }

    /**
     * Removes the key rather than writing an empty string, so hasLastArrival becomes false
     * afterwards.
     */
    void clearLastArrival() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LAST_ARRIVAL_KEY);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored; an empty string is treated the same as a missing key.
     */
    LocationWrapper getLastArrival() {
        String locationJson = preferences.getString(LAST_ARRIVAL_KEY, "");
        return TextUtils.isEmpty(locationJson)
                ? null
                : gson.fromJson(locationJson, LocationWrapper.class);
    }

    void saveLocationHistory(final Deque<LocationWrapper> history) {
        updateKey(LOCATION_HISTORY_KEY, gson.toJson(history));
    }

    /**
     * Writes an empty string instead of removing the key; getLocationHistory treats that the same
     * as having no history.
     */
    void clearLocationHistory() {
        updateKey(LOCATION_HISTORY_KEY, "");
    }

    /**
     * A missing or empty value gives a new empty deque with initial capacity 2, so callers get an
     * empty deque rather than null in that case.
     */
    Deque<LocationWrapper> getLocationHistory() {
        String locationHistoryJson = preferences.getString(LOCATION_HISTORY_KEY, "");
        return TextUtils.isEmpty(locationHistoryJson)
                ? new ArrayDeque<LocationWrapper>(2)
                : gson.fromJson(locationHistoryJson, LOCATION_DEQUE_TYPE);
    }

    void saveDebugLoggingEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEBUG_LOGGING_ENABLED_KEY, enabled);
        editor.apply();
    }

    boolean isDebugLoggingEnabled() {
        return preferences.getBoolean(DEBUG_LOGGING_ENABLED_KEY, false);
    }

    /**
     * Returns -1 when no config id has been saved.
     */
    public long getConfigId() {
        return preferences.getLong(CONFIG_ID_KEY, -1);
    }

    void saveConfigId(final long configId) {
        updateKey(CONFIG_ID_KEY, configId);
    }

    public boolean isLastVisitObfuscated() {
        return preferences.getBoolean(LAST_VISIT_OBFUSCATED, false);
    }

    void saveLastVisitObfuscated(final boolean obfuscated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LAST_VISIT_OBFUSCATED, obfuscated);
        editor.apply();

    }

    /**
     * The string and long overloads share the same edit-and-apply steps; a key must be read with
     * the getter of the type it was written with, or SharedPreferences throws ClassCastException.
     */
    private void updateKey(final String key, final String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void updateKey(final String key, final long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

}
