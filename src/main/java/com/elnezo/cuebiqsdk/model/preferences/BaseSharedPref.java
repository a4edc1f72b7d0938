package com.elnezo.cuebiqsdk.model.preferences;

import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file. Writes use apply, so they are visible in memory at once and
 * reach disk asynchronously.
 */
public class BaseSharedPref {

    protected final SharedPreferences sharedPreferences;

    public BaseSharedPref(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Removes every key in the file, including keys written by subclasses such as the saved SDK
     * version.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }

    public void saveAppKey(String appKey) {
        sharedPreferences.edit().putString("beaudience_appkey", appKey).apply();
    }
    public void saveCustomPublisherID(String customPublisherID){
        sharedPreferences.edit().putString("bea_custom_publisher_id", customPublisherID).apply();
    }
    public void savePackageName(String packageName){
        sharedPreferences.edit().putString("q_package_name", packageName).apply();
    }
    public void saveOSPermissionChoice(String permissionChoice){
        sharedPreferences.edit().putString("os_permission_choice", permissionChoice).apply();
    }

    /**
     * Null when never saved, unlike the other getters, which fall back to fixed defaults.
     */
    public String getOSPermissionChoice() {return sharedPreferences.getString("os_permission_choice", null);}
    public String retrieveAppKey() {
        return sharedPreferences.getString("beaudience_appkey", "aWildcard");
    }
    public String retrievePackageName(){
        return sharedPreferences.getString("q_package_name", "com.example.wildcard");
    }
    public String retrieveCustomPublisherID(){
        return sharedPreferences.getString("bea_custom_publisher_id", "");
    }
}
