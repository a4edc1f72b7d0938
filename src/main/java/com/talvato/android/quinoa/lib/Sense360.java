package com.talvato.android.quinoa.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.notifications.NotificationPrefsManager;
import com.talvato.android.quinoa.lib.notifications.NotificationPrefsValidator;
import com.talvato.android.quinoa.lib.notifications.ThirdPartyClickNotificationReceiver;
import com.talvato.android.quinoa.lib.notifications.external.InvalidNotificationDataException;
import com.talvato.android.quinoa.lib.notifications.external.InvalidNotificationPrefsException;
import com.talvato.android.quinoa.lib.notifications.external.NotificationClickData;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

/**
 * The {@link Sense360} class is the wrapper through which the Sense360 SDK ensures a sane public
 * API.
 */
public final class Sense360 {

    private static final Tracer TRACER = new Tracer(Sense360.class.getSimpleName());

    private Sense360() {
    }

    /**
     * Disables the automatic dispatching of survey notifications.
     *
     * @param context the application's context
     */
    public static void disableSurveyNotifications(Context context) {
        toggleSurveyNotificationsState(context, false);
    }

    /**
     * Enables the automatic dispatching of survey notifications.
     *
     * @param context the application's context
     */
    public static void enableSurveyNotifications(Context context) {
        toggleSurveyNotificationsState(context, true);
    }

    /**
     * Returns the foreground service configuration of the SDK, if it has been set
     *
     * @return the foreground service configuration, or null on failure
     */
    public static ForegroundServiceConfig getForegroundServiceDetails(Context context) {
        // Any failure, including building the context, is traced as an error and becomes a null
        // return. Callers cannot tell "never set" from "failed to read".
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            return sdkManager.getForegroundServiceConfig();
        } catch (Exception e) {
            TRACER.traceError(e);
        }
        return null;
    }

    /**
     * Whether notifications should be automatically dispatched to the notification centre of the
     * application or not
     *
     * @return true if displaying is enabled, false otherwise
     */
    public static boolean isSurveyNotificationsEnabled(Context context) {
        // Failures are logged as warnings and reported as false, which reads as "disabled".
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            return sdkManager.canShowSurveyNotifications();
        } catch (Exception e) {
            TRACER.traceWarning("isSurveyNotificationsEnabled", e);
        }

        return false;
    }

    /**
     * Returns whether a user has opted out or not
     *
     * @return true if the user has opted out
     */
    public static boolean isUserOptedOut(Context context) {
        // On failure this returns false, so an error is reported as "not opted out".
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            return sdkManager.isOptedOut();
        } catch (Exception e) {
            TRACER.traceWarning("isUserOptedOut", e);
        }

        return false;
    }

    /**
     * Call this when a notification has been clicked so the SDK can handle it.
     *
     * @param clickData a {@link NotificationClickData} object containing the ID of the notification
     *                  that was clicked
     */
    public static void notificationClicked(Context context, NotificationClickData clickData)
            throws InvalidNotificationDataException {
        // Validation runs before the try so that these exceptions reach the caller. Anything
        // thrown later while sending the broadcast is only logged.
        if (clickData == null) {
            throw new InvalidNotificationDataException("Notification click data is null.");
        }
        if (TextUtils.isEmpty(clickData.getNotificationId())) {
            throw new InvalidNotificationDataException(
                    "Notification id missing from notification click data.");
        }

        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            // The click is delivered as a broadcast to ThirdPartyClickNotificationReceiver, with
            // the id under "extra_notification_id". The receiver must read that same key.
            Intent intent = quinoaContext.createIntent(ThirdPartyClickNotificationReceiver.class);
            intent.putExtra(
                    "extra_notification_id",
                    clickData.getNotificationId());
            quinoaContext.sendBroadcast(intent);
        } catch (Exception e) {
            TRACER.traceWarning("notificationClicked", e);
        }
    }

    /**
     * Use this method to set the user's demographic data.
     *
     * @param demographicData the demographic data associated with this user
     */
    public static void passDemographicData(Context applicationContext,
                                           DemographicData demographicData) {
        // Failures are logged and swallowed, so the caller gets no signal that the data was not
        // saved.
        try {
            QuinoaContext context = new QuinoaContext(applicationContext);
            UserDataManager userDataManager = new UserDataManager(context);
            userDataManager.saveDemographicData(demographicData);
        } catch (Exception e) {
            TRACER.traceWarning("passDemographicData", e);
        }
    }

    /**
     * Use this method to associate an id used by a third-party system with this user.
     *
     * @param applicationContext the context of the application this method is being called from
     * @param thirdPartyUserId   the third-party user id
     */
    public static void passThirdPartyUserId(Context applicationContext, String thirdPartyUserId)
            throws InvalidThirdPartyUserIdException {
        try {
            QuinoaContext context = new QuinoaContext(applicationContext);
            UserDataManager userDataManager = new UserDataManager(context);
            userDataManager.saveThirdPartyUserId(thirdPartyUserId);
        } catch (InvalidThirdPartyUserIdException e) {
            throw e;
        } catch (Exception e) {
            TRACER.traceWarning("passThirdPartyUserId", e);
        }
    }

    /**
     * Use this method to set the user's notification preferences. The preferences are validated
     * against the system's notification manager before being saved.
     *
     * @param applicationContext the context of the application this method is being called from
     * @param prefs              the notification preferences set by the user
     */
    public static void setNotificationPreferences(Context applicationContext, NotificationPrefs prefs)
            throws InvalidNotificationPrefsException {
        QuinoaContext context;
        NotificationManager notificationManager;
        // If the context or the notification manager cannot be obtained, the error is traced and
        // the method returns without validating or saving.
        try {
            context = new QuinoaContext(applicationContext);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            TRACER.traceError(e);
            return;
        }

        NotificationPrefsValidator validator = new NotificationPrefsValidator(notificationManager);
        // This sits outside any try, so whatever validation throws reaches the caller and the
        // prefs are not saved.
        validator.validate(prefs);

        // Failures while saving are traced but not rethrown.
        try {
            NotificationPrefsManager manager = new NotificationPrefsManager(context);
            manager.saveNotificationPrefs(prefs);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    /**
     * Start the quinoa service to detect visits and passively gather analytics.
     *
     * @param applicationContext the context of the application this method is being called from
     * @param runningInDebugMode flag indicating whether the SDK is running in Debug or Release mode
     *                           of the host app
     * @return 0 if the service is running successfully, a non-zero result code otherwise (e.g.
     * not sufficient permissions)
     */
    public static int start(Context applicationContext, boolean runningInDebugMode) {
        return Sense360Internal.start(applicationContext, runningInDebugMode);
    }

    /**
     * Use this method to enable or disable the displaying of survey notifications by the sdk.
     *
     * @param context       the context of the application this method is being called from
     * @param displayToUser whether surveys should be automatically dispatched to the
     *                      notification centre of the application or not.
     */
    private static void toggleSurveyNotificationsState(Context context, boolean displayToUser) {
        // Failures are logged as warnings and not rethrown.
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            sdkManager.setShowSurveyNotifications(displayToUser);
        } catch (Exception e) {
            TRACER.traceWarning("toggleSurveyNotificationsState", e);
        }
    }

    /**
     * Use this method to provide the foreground service configuration you would like the SDK to
     * consider upon start
     *
     * @param foregroundServiceConfig the foreground service configuration
     */
    public static void updateForegroundService(Context context,
                                               ForegroundServiceConfig foregroundServiceConfig)
            throws Exception {
        // A null config fails here, and the failure is traced and rethrown.
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            String customActivityName =
                    foregroundServiceConfig.getCustomMoreInfoActivityName();
            // A custom activity name, when given, must resolve through Class.forName. If it
            // cannot, the exception propagates and the config is not saved. A null name skips the
            // check.
            if (customActivityName != null) {
                Class.forName(customActivityName);
            }
            sdkManager.saveForegroundServiceConfig(foregroundServiceConfig);
        } catch (Exception e) {
            TRACER.traceError(e);
            throw e;
        }
    }

    /**
     * Opts the user back into the SDK and starts it. This differs from
     * {@link Sense360#start(Context, boolean)} as that doesn't clear the opt out choice.
     *
     * @param applicationContext the context of the application this method is being called from
     * @return 0 if the service is running successfully, a non-zero result code otherwise (e.g.
     * not sufficient permissions)
     * <p>
     * See also {@link #userOptOut(Context)} & {@link #isUserOptedOut(Context)}
     */
    public static int userOptIn(Context applicationContext) {
        try {
            QuinoaContext context = new QuinoaContext(applicationContext);
            SdkManager sdkManager = new SdkManager(context);

            // The opt-out flag is cleared before starting, because canStartService returns 3 while
            // it is set.
            sdkManager.setOptedOut(false);

            // This reuses the debug-mode flag stored by the last start call.
            return start(applicationContext, sdkManager.isInDebugMode());
        } catch (Exception e) {
            TRACER.traceWarning("userOptIn", e);
        }

        // 1 is the generic failure code, the same one Sense360Internal.start returns on an
        // exception.
        return SdkStartResultCodes.RESULT_UNKNOWN_FAILURE;
    }

    /**
     * Opts the user out of data collection by the SDK and stops it.
     * <p>
     * See also {@link Sense360Internal#stop(Context)}, {@link #userOptIn(Context)} &
     * {@link #isUserOptedOut(Context)}
     */
    public static void userOptOut(Context context) {
        try {
            QuinoaContext quinoaContext = new QuinoaContext(context);
            SdkManager sdkManager = new SdkManager(quinoaContext);
            // The flag is saved before stopping. It is what makes later start attempts return 3,
            // whether or not stopping succeeds.
            sdkManager.setOptedOut(true);

            Sense360Internal.stop(context);
        } catch (Exception e) {
            TRACER.traceWarning("userOptOut", e);
        }
    }
}
