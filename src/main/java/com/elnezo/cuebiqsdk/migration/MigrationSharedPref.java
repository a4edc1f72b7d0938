package com.elnezo.cuebiqsdk.migration;

import android.content.SharedPreferences;
import android.util.Base64;

import com.elnezo.cuebiqsdk.model.preferences.BaseSharedPref;
import com.elnezo.cuebiqsdk.model.wrapper.TrackRequest;
import com.elnezo.cuebiqsdk.sdk2.models.raw.TrackRequestRaw;
import com.elnezo.cuebiqsdk.sdk2.models.raw.TrackRequestRawKt;
import com.elnezo.cuebiqsdk.utils.ObscuredSharedPreferences;
import com.elnezo.cuebiqsdk.utils.Utils;

/**
 * Reads payloads left by earlier SDK versions and records which SDK version last ran.
 */
public class MigrationSharedPref extends BaseSharedPref {

    private final ObscuredSharedPreferences obscuredSharedPreferences;

    public MigrationSharedPref(ObscuredSharedPreferences obscuredSharedPreferences, SharedPreferences sharedPreferences) {
        super(sharedPreferences);
        this.obscuredSharedPreferences = obscuredSharedPreferences;
    }

    String getSavedSDKVersion(){
        // "0" when nothing was saved yet, so it never equals the current version.
        return sharedPreferences.getString("q_current_sdk_version", "0");
    }

    void saveSDKVersion(){
        sharedPreferences.edit().putString("q_current_sdk_version", "6.1.1").apply();
    }

    /**
     * Checks two legacy locations in order: the obscured prefs, then Base64 values in the plain
     * prefs. Returns the first payload with a non-empty list, or null. The location it returns
     * from is emptied first, so the payload is handed over once.
     */
    TrackRequest retrieveOldVersionPayload() {

        TrackRequest trackRequest = null;

        // try to recover the trackRequest from elder version
        try {
            String oldTrackRequestJson = obscuredSharedPreferences.getString("beaudience_requests", "");
            TrackRequestRaw trackRequestRaw = Utils.GSON.fromJson(oldTrackRequestJson, TrackRequestRaw.class);
            trackRequest = TrackRequestRawKt.toTrackRequest(trackRequestRaw);
        } catch (Exception e) {
            // could be corrupted, clean pref
            clearObscuredSharedPref();
        }
        if(trackRequest != null && payloadHasData(trackRequest)){
            // if old version has payload saved before it's cleaned we use this payload to migrate and flush it
            clearObscuredSharedPref();
            return trackRequest;
        }

        // try to recover the trackRequest from a version in the middle
        try {
            String encryptTrackRequestJson = getString("beaudience_requests", "");
            TrackRequestRaw trackRequestRaw = Utils.GSON.fromJson(encryptTrackRequestJson, TrackRequestRaw.class);
            trackRequest = TrackRequestRawKt.toTrackRequest(trackRequestRaw);
        } catch (Exception e) {
            // could be corrupted, clean pref
            clearRequest("beaudience_requests");
        }
        // If this parse fails, trackRequest still holds the first attempt's result, which already
        // failed payloadHasData.
        if(payloadHasData(trackRequest)){
            // if old version has payload saved before it's cleaned we use this payload to migrate and flush it
            clearRequest("beaudience_requests");
            return trackRequest;
        }

        return null;
    }

    void clearObscuredSharedPref(){
        obscuredSharedPreferences.edit().clear().apply();
    }

    /**
     * Writes an empty string instead of removing the key; getString treats empty the same as
     * absent.
     */
    private void clearRequest(String key) {
        sharedPreferences.edit().putString(key, "").apply();
    }

    /**
     * Returns defValue for a missing or empty value, otherwise the Base64-decoded text.
     */
    private String getString(String key, String defValue) {
        String value = sharedPreferences.getString(key, null);
        if (value != null && !value.isEmpty()) {
            return decrypt(value);
        }
        else {
            return defValue;
        }
    }

    /**
     * Base64 decode with NO_WRAP, read as UTF-8. Any failure returns "".
     */
    private String decrypt(String encodedText) {
        try {
            final byte[] bytes = Base64.decode(encodedText, Base64.NO_WRAP);
            return new String(bytes, "utf-8");
        }
        catch(Exception e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Only a payload with a non-empty information list counts; a null at either level means no
     * data.
     */
    private boolean payloadHasData(TrackRequest trackRequest){
        return (trackRequest != null
                && trackRequest.getInformation() != null
                && !trackRequest.getInformation().getList().isEmpty());
    }
}
