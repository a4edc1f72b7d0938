package com.elnezo.cuebiqsdk.migration;

import android.content.SharedPreferences;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.bea.BeaSharedPref;
import com.elnezo.cuebiqsdk.bea.FlushFlow;
import com.elnezo.cuebiqsdk.model.wrapper.TrackRequest;

public class Migration {

    private MigrationSharedPref migrationSharedPref;
    private final FlushFlow flushFlow;

    private final static String GDPR_HAS_COMPLIANCE = "q_gdpr_compliance_flow_already_run";
    private final static String IS_GDPR_COUNTRY = "q_is_gdpr_country";
    private SharedPreferences preferences;

    public Migration(SharedPreferences preferences, MigrationSharedPref migrationSharedPref, FlushFlow flushFlow) {
        this.preferences = preferences;
        this.migrationSharedPref = migrationSharedPref;
        this.flushFlow = flushFlow;
    }

    /**
     * Reading an int from a key stored as a boolean throws ClassCastException, which is the signal
     * to rewrite it as 1 or 0. An absent key returns -1 and stays absent.
     */
    private void migrateComplianceStatus() {
        try{
            preferences.getInt(GDPR_HAS_COMPLIANCE, -1);
        }catch (Exception e){
            // old versions stored this flag as a boolean
            preferences.edit().putInt(GDPR_HAS_COMPLIANCE, preferences.getBoolean(GDPR_HAS_COMPLIANCE, false) ?
                    1 : 0
            ).apply();
        }
    }
    /**
     * Same conversion as migrateComplianceStatus, applied to the GDPR country flag.
     */
    private void migrateGDPRCountryStatus(){
        try{
            preferences.getInt(IS_GDPR_COUNTRY, -1);
        }catch (Exception e){
            // old versions stored this flag as a boolean
            preferences.edit().putInt(IS_GDPR_COUNTRY, preferences.getBoolean(IS_GDPR_COUNTRY, false) ?
                    1 : 0).apply();
        }
    }

    /**
     * Any saved version other than "6.1.1" triggers the payload migration, including the default
     * "0" on a fresh install.
     */
    private void checkSDKUpdatedVersion(){
        String currentSharedPrefSdkVersion = migrationSharedPref.getSavedSDKVersion();

        if(currentSharedPrefSdkVersion != null && currentSharedPrefSdkVersion.equals("6.1.1"))
            return;

        ElnezoSDKImpl.log("Migration checkSDKUpdatedVersion() -> new version, start migrate");

        //payload migrate
        BeaSharedPref beaSharedPref = new BeaSharedPref(preferences);
        TrackRequest trackRequest = this.migrationSharedPref.retrieveOldVersionPayload();
        if(trackRequest != null){
            ElnezoSDKImpl.log("Migration checkSDKUpdatedVersion() -> old version has payload saved");
            forceFlush(trackRequest, beaSharedPref);
        }

        //update version pref
        ElnezoSDKImpl.log("Migration checkSDKUpdatedVersion() -> update version in pref");
        // Saved last, so if the flush throws, the stored version stays old and the migration runs
        // again next time.
        this.migrationSharedPref.saveSDKVersion();
    }

    private void forceFlush(TrackRequest trackRequest, BeaSharedPref beaSharedPref){
        flushFlow.forcedFlush(trackRequest, beaSharedPref.retrieveBeAudienceConfiguration());
    }

    /**
     * The flag conversions run first, then the version-gated payload flush.
     */
    public void migrate(){
        migrateComplianceStatus();
        migrateGDPRCountryStatus();
        checkSDKUpdatedVersion();
    }

}
