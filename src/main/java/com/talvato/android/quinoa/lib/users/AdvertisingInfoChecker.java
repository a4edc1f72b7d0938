/*
 * Compares the device's current advertising ID info with the copy that UserDataManager has stored,
 * and regenerates or re-stamps the stored user id when that info changes. checkAdInfo fetches the
 * info through DeviceServices. It then asks collectAdvertisingId, which reads the app manifest
 * meta-data, whether the real ID may be kept. Finally it picks one of four branches using the
 * comparison helpers, which read only stored values. In every branch that touches the user id, the
 * id is written first and the advertising info afterwards.
 */
package com.talvato.android.quinoa.lib.users;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.Tracer;

public class AdvertisingInfoChecker {

    private static final Tracer TRACER = new Tracer(AdvertisingInfoChecker.class.getSimpleName());

    /**
     * Subtracted from the stored creation timestamp when the user id is re-saved, so the new
     * timestamp is one second earlier; a stored 10000 becomes 9000, and a missing timestamp (read
     * as 0) becomes -1000.
     */
    private static final int TIME_DELTA_MS = 1000;

    private QuinoaContext quinoaContext;
    private DeviceServices deviceServices;
    private UserDataManager userDataManager;

    public AdvertisingInfoChecker(QuinoaContext quinoaContext,
        DeviceServices deviceServices,
        UserDataManager userDataManager) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
        this.userDataManager = userDataManager;
    }

    /**
     * Returns true when the meta-data bundle is null, the flag is absent, or the flag equals the
     * enable string. It returns false for the disable string, any other value, or an exception
     * inside the try. The three resource lookups sit outside the try, so their failures propagate
     * to checkAdInfo's catch.
     */
    private boolean collectAdvertisingId() {
        String advertisingIdFlagKey =
                quinoaContext
                        .getContext()
                        .getString(R.string.advertising_id_manifest_flag);

        String advertisingIdFlagEnableValue =
                quinoaContext
                        .getContext()
                        .getString(R.string.advertising_id_enable );

        String advertisingIdFlagDisableValue =
                quinoaContext
                        .getContext()
                        .getString(R.string.advertising_id_disable);

        // Starts at false so the invalid-value and exception paths return false without assigning
        // it.
        boolean collectAdvertisingId = false;

        try {

            Bundle appMetaData = quinoaContext.getApplicationMetaData();

            if ( appMetaData != null ){

                // Bundle.getString yields null both for an absent key and for a value that is not
                // a String, so either case counts as a missing flag and enables collection.
                String advertisingManifestFlag  = appMetaData.getString(advertisingIdFlagKey);

                if (advertisingManifestFlag == null){

                    collectAdvertisingId = true;

                    TRACER.trace("AdvertisingID manifest flag missing, return true " );

                } else {

                    if (advertisingIdFlagEnableValue.equals(advertisingManifestFlag)){

                        collectAdvertisingId = true;

                        TRACER.trace("AdvertisingID manifest flag enabled, return true " );
                    }
                    else if (advertisingIdFlagDisableValue.equals(advertisingManifestFlag)){

                        collectAdvertisingId = false;

                        TRACER.trace("AdvertisingID manifest flag disabled, return false " );

                    } else {
                        TRACER.traceError(new Exception("AdvertisingID manifest flag invalid value, return false"));
                    }
                }

            } else {

                TRACER.trace("Application Manifest does not contain any meta-data fields, " +
                        "AdvertisingID flag is missing, return true" );
                collectAdvertisingId = true;
            }

        } catch (Exception e){

            TRACER.traceError(new Exception("AdvertisingID manifest flag exception, return false. " +
                    "Exception: " + e.getLocalizedMessage()));

        }

        return collectAdvertisingId;
    }

    /**
     * True only when stored info exists, the stored flag is true and the current flag is false.
     */
    private boolean hasLimitAdTrackingEnabledChangedToFalse(
            AdvertisingIdClient.Info advertisingIdInfo) {
        return userDataManager.hasAdvertisingInfo() &&
                userDataManager.isLimitAdTrackingEnabled() &&
                !advertisingIdInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Requires stored info, then fires when limit tracking went from false to true or the stored
     * ID differs from the current one. After a disabled-manifest run stored "", a later run with
     * collection enabled sees a different ID and resets the user id.
     */
    private boolean shouldResetUserId(AdvertisingIdClient.Info advertisingIdInfo) {
        return userDataManager.hasAdvertisingInfo() &&
                ((!userDataManager.isLimitAdTrackingEnabled() && advertisingIdInfo.isLimitAdTrackingEnabled()) ||
                 (!userDataManager.getAdUserId().equals(advertisingIdInfo.getId())));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkAdInfo() {
        TRACER.trace("Checking Advertising Info");

        try {

            AdvertisingIdClient.Info advertisingIdInfo = deviceServices.getAdvertisingIdClientInfo(quinoaContext.getContext()
                .getApplicationContext());

            // A null info object leaves storage untouched and traces nothing.
            if (advertisingIdInfo != null) {

                /*
                 * If the manifest flag is disabled, only the limit ad tracking flag is saved
                 * together with an empty advertising id
                 */
                boolean isLimitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();

                // The empty string saved here still makes hasAdvertisingInfo true on later runs.
                if (!collectAdvertisingId()) {

                    userDataManager.saveAdvertisingInfo("", isLimitAdTracking);

                    TRACER.trace("AdvertisingID manifest flag marked disabled: Saving "
                            + "limitAdTrackingEnabled = " + isLimitAdTracking);

                    return;
                }

                // The reset check runs before the limit-tracking check. So when the ID changed and
                // the flag also went from true to false, only the reset branch runs.
                String adUserId = advertisingIdInfo.getId();

                /**
                 * Regenerate user id if the advertising id has changed
                 */
                if (shouldResetUserId(advertisingIdInfo)) {
                    // The new id is stored with the old creation timestamp minus TIME_DELTA_MS,
                    // not with the current time.
                    String senseId = deviceServices.generateAndSaveSenseId();
                    TRACER.trace("AdvertisingId Info changed, generating new user id " + senseId);
                    TRACER.trace("Saving user id and " + adUserId + " and limitAdTrackingEnabled = " + isLimitAdTracking);
                    long userIdCreationTimeStamp = userDataManager.getCreationTimestamp() - TIME_DELTA_MS;
                    userDataManager.saveUserId(senseId, userIdCreationTimeStamp);
                    /**
                     * Save the advertising id info only after we've regenerated the user id
                     */
                    userDataManager.saveAdvertisingInfo(adUserId, isLimitAdTracking);
                } else if (hasLimitAdTrackingEnabledChangedToFalse(advertisingIdInfo)) {
                    /**
                     * limit ad tracking was enabled and then it changed to false
                     */
                    TRACER.trace("Saving " + adUserId + " and limitAdTrackingEnabled = " + isLimitAdTracking);
                    /**
                     * Save the current user id again with a creation timestamp 1 second
                     * earlier than the stored one
                     */
                    long userIdCreationTimeStamp = userDataManager.getCreationTimestamp() - TIME_DELTA_MS;
                    // Re-saves the same id, which saveUserId lowercases and strips of spaces
                    // again, and moves only its timestamp back one second.
                    userDataManager.saveUserId(userDataManager.getUserId(), userIdCreationTimeStamp);
                    /**
                     * Save the user id first and the advertising id info only after
                     */
                    userDataManager.saveAdvertisingInfo(adUserId, isLimitAdTracking);
                } else if (!userDataManager.hasAdvertisingInfo()) {
                    // First run with collection enabled: the info is stored and the user id is
                    // left as it is.
                    userDataManager.saveAdvertisingInfo(adUserId, isLimitAdTracking);
                    TRACER.trace("Saving " + adUserId + " and limitAdTrackingEnabled = " + isLimitAdTracking + " for the first time");
                } else {
                    TRACER.trace("Nothing has changed");
                }
            }
        } catch (Exception e) {
            // Any exception, including one from DeviceServices or a resource lookup, is traced and
            // swallowed, so callers never see a failure.
            TRACER.traceError(e);
        }
    }

}
