/*
 * Decides in two tiers whether the SDK may run and whether it may collect data. canStartSDK
 * requires a context, a GDPR preference and an OS version at least the minimum from Settings.
 * canCollect runs that check first, then requires checked coverage, GDPR consent and no ad
 * opt-out. Each failing branch logs one reason and returns false. The preference can be replaced
 * later through setGDPRPreference, and later checks read the new one.
 */
package com.elnezo.cuebiqsdk.utils;

import android.content.Context;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.coverage.CoverageFlow;
import com.elnezo.cuebiqsdk.coverage.CoverageRepository;
import com.elnezo.cuebiqsdk.gdpr.GDPRManager;
import com.elnezo.cuebiqsdk.gdpr.GDPRSharedPref;
import com.elnezo.cuebiqsdk.model.config.Settings;

/**
 * CanCollectCheck:
 * 1st level check, canStartSDK()
 * 2nd level check, canCollect()
 */
public class CanCollectCheck {

    private final Context context;
    private final Settings settings;
    private final GDPRManager gdprManager;
    private int currentOSVersion;
    private GDPRSharedPref gdprSharedPref;


    public CanCollectCheck(Context context, Settings settings, GDPRManager gdprManager, GDPRSharedPref pref, int osVersion){
        this.context = context;
        this.settings = settings;
        this.gdprManager = gdprManager;
        this.gdprSharedPref = pref;
        this.currentOSVersion = osVersion;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one reason is logged;
     * coverage is tested before GDPR and opt-out.
     */
    public boolean canCollect(CoverageRepository coverage){

        if(!canStartSDK()){
            return false;
        }

        String logLine;
        // Any status other than CHECKED fails this check, including closed and unchecked.
        if (coverage.getCoverageStatus() != CoverageFlow.CoverageStatus.CHECKED) {
            logLine = "CanCollectCheck -> Coverage is closed or unchecked.";
        } else if(!gdprManager.canCollect()){
            logLine = "CanCollectCheck -> GDPR not compliant, stop tracking.";
        } else if(Utils.isOptedOut(settings, gdprSharedPref)){
            logLine = "CanCollectCheck -> device is in OptOut from interest-based advertising, stop tracking.";
        } else {
            return true;
        }
        ElnezoSDKImpl.log(logLine);

        return false;
    }

    public boolean canStartSDK(){
        String logLine = "";
        if (context == null) {
            logLine = "CanCollectCheck -> SDK has null context.";
        } else if (gdprSharedPref == null){
            logLine = "CanCollectCheck -> preference is null.";
        } else if (currentOSVersion < settings.getAmvs()){
            logLine = "CanCollectCheck -> SDK can not collect cos ElnezoSDK works only on Android API Level "+ settings.getAmvs() +"+";
        } else {
            return true;
        }


        ElnezoSDKImpl.log(logLine);

        return false;
    }

    /*
     * Updates the shared preferences.
     */
    public void setGDPRPreference(GDPRSharedPref pref) {
        // A null pref makes canStartSDK fail until a non-null one is set.
        gdprSharedPref = pref;
    }
}
