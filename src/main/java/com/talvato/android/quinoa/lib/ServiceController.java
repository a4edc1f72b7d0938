/*
 * Decides whether the SDK may run, and schedules or cancels the job that restarts it.
 * canStartService walks a fixed chain of checks over platform version, user id, Play Services,
 * permissions, date rendering and stored SDK state, returning the first failing result code or
 * RESULT_SUCCESS. enableSdk and disableSdk schedule or cancel that start job through the
 * SenseJobScheduler, choosing the JobScheduler service class or only the GCM one.
 */
package com.talvato.android.quinoa.lib;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.SenseJobRequest;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.testing.TestManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

import java.util.Date;

public class ServiceController {

    private static final Tracer TRACER = new Tracer(ServiceController.class.getSimpleName());
    public static final String DISABLE_INTERNATIONAL_SHUTOFF = "disable_international_shutoff";

    /**
     * Six hours in seconds: HOUR.asSeconds(6) gives 6 * 3,600,000 ms / 1,000 = 21,600, the
     * interval of the repeating SDK start job.
     */
    static final long RESTART_INTERVAL_SECS = TimeConstants.HOUR.asSeconds(6);
    static final int ANDROID_P_VERSION = 28;

    private UserDataManager userDataManager;
    private DeviceServices deviceServices;
    private PermissionChecker permissionChecker;
    private QuinoaContext quinoaContext;
    private SdkManager sdkManager;
    private SenseJobScheduler senseJobScheduler;
    private TimeHelper timeHelper;
    private TestManager testManager;

    /**
     * Every dependency is injected; ServiceControllerBuilder fills in any that callers leave null.
     */
    public ServiceController(QuinoaContext quinoaContext, UserDataManager userDataManager,
                             DeviceServices deviceServices, PermissionChecker permissionChecker,
                             SdkManager sdkManager, SenseJobScheduler senseJobScheduler,
                             TimeHelper timeHelper, TestManager testManager) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.deviceServices = deviceServices;
        this.permissionChecker = permissionChecker;
        this.sdkManager = sdkManager;
        this.senseJobScheduler = senseJobScheduler;
        this.timeHelper = timeHelper;
        this.testManager = testManager;
    }

    /**
     * JELLY_BEAN is API level 16; anything older makes canStartService fail first.
     */
    private static boolean isRunningOnProperAndroidVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Order matters: each check returns at once, so a device lacking location permission whose
     * user also opted out reports RESULT_LOCATION_PERMISSION_DENIED, never the opt-out code. All
     * checks read current state, so the answer can change between calls.
     */
    int canStartService() {
        if (!isRunningOnProperAndroidVersion()) {
            TRACER.traceProductionDebugLog("Can't start service. Android version too low.");
            return SdkStartResultCodes.RESULT_ANDROID_VERSION_TOO_OLD;
        }

        if (TextUtils.isEmpty(userDataManager.getUserId())) {
            TRACER.traceProductionDebugLog("Can't start service. No user id.");
            return SdkStartResultCodes.RESULT_NO_USER_ID;
        }

        if (!deviceServices.isGooglePlayServicesAvailable()) {
            TRACER.traceProductionDebugLog("Can't start service. Google Play Services version too low.");
            return SdkStartResultCodes.RESULT_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE;
        }

        // Unlike the other checks, this refusal is returned without a log line.
        if (!permissionChecker.isLocationGranted(quinoaContext.getContext())) {
            return SdkStartResultCodes.RESULT_LOCATION_PERMISSION_DENIED;
        }

        if (!permissionChecker.isWriteExternalStorageGranted(quinoaContext.getContext())) {
            TRACER.traceProductionDebugLog("Can't start service. Write external storage permission not granted.");
            return SdkStartResultCodes.RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION_DENIED;
        }

        if (!hasSaneDateToString()) {
            TRACER.traceProductionDebugLog("Can't start service. Device generates invalid dates.");
            return SdkStartResultCodes.RESULT_INCOMPATIBLE_DATES;
        }

        if (!sdkManager.isSdkActive()) {
            TRACER.traceProductionDebugLog("Can't start service. SDK has been deactivated remotely.");
            return SdkStartResultCodes.RESULT_DEACTIVATED_REMOTELY;
        }

        if (sdkManager.isOptedOut()) {
            TRACER.traceProductionDebugLog("Can't start service. User has been opted out via Sense360.userOptOut().");
            return SdkStartResultCodes.RESULT_SDK_OPTED_OUT;
        }

        if( sdkManager.isOptedOutOfData() ) {
            TRACER.traceProductionDebugLog("User has permanently opted out of data collection.");
            return SdkStartResultCodes.RESULT_USER_DATA_OPTOUT;
        }

        // The empty branch means pass: checking continues if the shutoff period since the bad-area
        // stop has passed, or if the test manager disables the international shutoff; otherwise
        // the start is refused.
        if( sdkManager.haveShutoffDaysPassedSinceStoppingSdkDueToBadArea(timeHelper)
                || testManager.isInternationalShutoffDisabled() ) {
        } else {
            TRACER.traceProductionDebugLog("Can't start service. Within the past week this device has been outside the USA");
            return SdkStartResultCodes.RESULT_BAD_AREA_STOP_ONE_WEEK;
        }

        // Checked only when a foreground service config has been saved; the config is fetched
        // twice, and its stored custom activity name is passed to its own validity check.
        ForegroundServiceConfig foregroundServiceConfig = sdkManager.getForegroundServiceConfig();
        if (foregroundServiceConfig != null) {
            String customMoreInfoActivityName = foregroundServiceConfig.getCustomMoreInfoActivityName();
            if (!sdkManager.getForegroundServiceConfig()
                    .isCustomMoreInfoActivityValid(customMoreInfoActivityName)) {
                TRACER.traceProductionDebugLog("Invalid custom More Info Activity in AndroidManifest.xml");
                return SdkStartResultCodes.RESULT_INVALID_MORE_INFO_ACTIVITY;
            }
        }

        return SdkStartResultCodes.RESULT_SUCCESS;
    }

    void disableSdk() {
        TRACER.trace("Stopping Sense360 SDK.");
        Class<SdkStartJobService> jobServiceClass = null;
        // Without JobScheduler API use the job service class stays null, and only the GCM service
        // class identifies the job to cancel.
        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("disableSdk shouldUseAnyJobSchedulerApi = true");
            jobServiceClass = SdkStartJobService.class;
        }
        senseJobScheduler.cancelJob(jobServiceClass, SdkStartGcmService.class);
    }

    /**
     * Logs the version and user id, then schedules the repeating start job; it runs no checks
     * itself, so startService calls it only after canStartService succeeds.
     */
    void enableSdk(String userId) {
        TRACER.traceProductionDebugLog("Starting Sense360 SDK "
                + BuildConfig.VERSION_CODE + " for user " + userId);

        scheduleSdkStart();
    }

    boolean hasSaneDateToString() {
        // returns false if the device fails to render the current date
        try {
            Date d = new java.util.Date();
            d.toString();
        } catch (Error e) {
            return false;
        }

        return true;
    }

    void scheduleSdkStart() {
        Class<SdkStartJobService> jobServiceClass = null;
        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("scheduleSdkStart shouldUseAnyJobSchedulerApi = true");
            jobServiceClass = SdkStartJobService.class;
        }

        // Repeats every RESTART_INTERVAL_SECS with an empty extras bundle; the job service class
        // is null when no JobScheduler API is in use, as in disableSdk.
        SenseJobRequest jobRequest = new SenseJobRequest(RESTART_INTERVAL_SECS,
                false,
                jobServiceClass,
                SdkStartGcmService.class,
                SdkStartGcmService.TAG,
                false,
                false,
                new Bundle());
        senseJobScheduler.scheduleJob(jobRequest);
    }

    /**
     * True only when every start check passes and the SDK is marked started, which startService
     * sets on success and stop clears.
     */
    boolean serviceIsAvailableForRunning() {
        return canStartService() == SdkStartResultCodes.RESULT_SUCCESS && sdkManager.isSdkStarted();
    }
}
