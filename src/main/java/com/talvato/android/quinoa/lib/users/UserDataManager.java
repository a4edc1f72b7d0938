/*
 * Persists user identity, advertising info, demographic data, a third-party user id and a
 * US-location flag in one multi-process SharedPreferences store, each under its own key constant.
 * Getters fall back to defaults when a key is absent: "" for strings, 0 for the timestamp, false
 * for limit tracking, true for the US flag and an empty JSON object for demographics. Every write
 * goes through an editor and apply(), so the in-memory value changes at once while the disk write
 * happens in the background. The package-private methods serve AdvertisingInfoChecker.
 */
package com.talvato.android.quinoa.lib.users;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;
import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;
import com.talvato.android.quinoa.lib.visit.VisitLocationStatus;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

public class UserDataManager {

    /**
     * These strings are the stored key names; changing one makes the values already saved under
     * the old name unreachable.
     */
    static final String USER_STORE = "QuinoaUser";
    static final String USER_ID_KEY = "user_email";
    static final String USER_ID_CREATION_TIMESTAMP_KEY = "user_email_creation_timestamp";
    static final String AD_USER_ID_KEY = "ad_user_id";
    static final String AD_LIMIT_TRACKING_ENABLED_KEY = "ad_limit_tracking_enabled";
    static final String DEMOGRAPHIC_DATA_KEY = "demographic_data";
    static final String THIRD_PARTY_USER_ID = "third_party_user_id";
    static final String PHONE_IS_LOCATED_IN_US = "phone_is_located_in_us";

    /**
     * Inclusive limit: 128 characters pass, 129 fail.
     */
    private static final int THIRD_PARTY_USER_ID_MAX_LENGTH = 128;

    private SharedPreferences preferences;

    public UserDataManager(QuinoaContext quinoaContext) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(USER_STORE);
    }

    /**
     * Rejects null and "" before the length check, so length() is never called on null.
     */
    private boolean isValidThirdPartyUserId(String userId) {
        return !(TextUtils.isEmpty(userId)) && userId.length() <= THIRD_PARTY_USER_ID_MAX_LENGTH;

    }

    public String getAdUserId() {
        return preferences.getString(AD_USER_ID_KEY, "");
    }

    long getCreationTimestamp() {
        return preferences.getLong(USER_ID_CREATION_TIMESTAMP_KEY, 0L);
    }

    /**
     * With nothing stored, Gson parses "{}" into a DemographicData whose fields keep their
     * defaults.
     */
    public DemographicData getDemographicData() {
        String dataAsJson = preferences.getString(DEMOGRAPHIC_DATA_KEY, "{}");
        return GlobalGson.INSTANCE.fromJson(dataAsJson, DemographicData.class);
    }

    public boolean getIsInUnitedStates() {
        return preferences.getBoolean(PHONE_IS_LOCATED_IN_US, true);
    }

    public String getThirdPartyUserId() {
        return preferences.getString(THIRD_PARTY_USER_ID, "");
    }

    public String getUserId() {
        return preferences.getString(USER_ID_KEY, "");
    }

    boolean hasAdvertisingInfo() {
        // Both keys are needed; saveAdvertisingInfo always writes them together.
        return preferences.contains(AD_USER_ID_KEY) && preferences.contains(AD_LIMIT_TRACKING_ENABLED_KEY);
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(getUserId());
    }

    public boolean isLimitAdTrackingEnabled() {
        return preferences.getBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, false);
    }

    /**
     * Also drops the timestamp, so getCreationTimestamp returns 0 until the next saveUserId.
     */
    public void removeUserId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(USER_ID_KEY);
        editor.remove(USER_ID_CREATION_TIMESTAMP_KEY);
        editor.apply();
    }

    void saveAdvertisingInfo(String userId, boolean isLimitAdTrackingEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AD_USER_ID_KEY, userId);
        editor.putBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, isLimitAdTrackingEnabled);
        editor.apply();
    }

    public void saveDemographicData(DemographicData demographicData) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEMOGRAPHIC_DATA_KEY, GlobalGson.INSTANCE.toJson(demographicData));
        editor.apply();
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    void saveIsInUnitedStates(Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PHONE_IS_LOCATED_IN_US, value);
        editor.apply();
    }

    public void saveThirdPartyUserId(String thirdPartyUserId) throws InvalidThirdPartyUserIdException {
        // Validation happens before any edit, so an invalid id leaves the stored value unchanged.
        if (!isValidThirdPartyUserId(thirdPartyUserId)) {
            throw new InvalidThirdPartyUserIdException("Third Party userId is not valid");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(THIRD_PARTY_USER_ID, thirdPartyUserId);
        editor.apply();
    }

    public void saveUserId(String userId) {
        saveUserId(userId, System.currentTimeMillis());
    }

    public void updateIsInUnitedStateFromLocation(Location location, BadAreaLocationValidator badAreaLocationValidator) {
        VisitLocationStatus visitLocationStatus = badAreaLocationValidator.validate(location, null);
        // Any status other than LOCATION_OK, for whatever reason, stores false.
        boolean isInUnitedStates = (visitLocationStatus == VisitLocationStatus.LOCATION_OK);
        saveIsInUnitedStates(isInUnitedStates);
    }

    /**
     * Normalizes the id before storing: " Ab C " becomes "abc". toLowerCase uses the default
     * locale, and a null id throws before anything is written.
     */
    void saveUserId(String userId, long currentTimeMillis) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_ID_KEY, userId.replaceAll(" ", "").toLowerCase());
        editor.putLong(USER_ID_CREATION_TIMESTAMP_KEY, currentTimeMillis);
        editor.apply();
    }
}
