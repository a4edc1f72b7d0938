/*
 * Gathers the public entry points for testing the SDK on a device. Each entry point wraps the
 * given Android context in a QuinoaContext. Where the platform needs one, it prepares the
 * high-importance testing notification channel. It then either starts a testing feature guarded by
 * a set of constraints or sends an intent straight to the travel and arrival foreground service.
 * Data-collection verification reports build or start failures to the user with dialogs on the
 * calling activity.
 */
package com.talvato.android.quinoa.lib.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.notifications.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.testing.constraints.ConnectedToInternet;
import com.talvato.android.quinoa.lib.testing.constraints.ConnectedToWifiAp;
import com.talvato.android.quinoa.lib.testing.constraints.HasProperLibraries;
import com.talvato.android.quinoa.lib.testing.constraints.HasUserId;
import com.talvato.android.quinoa.lib.testing.constraints.LocationServicesEnabled;
import com.talvato.android.quinoa.lib.testing.constraints.MultiProcessProviderRegistered;
import com.talvato.android.quinoa.lib.testing.constraints.SdkStarted;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.testing.constraints.ValidSdkStartResultCode;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.VisitType;

public final class Sense360Testing {

    private static final String TAG = Sense360Testing.class.getSimpleName();
    /**
     * Package-visible, so the testing features post their notifications on the same channel that
     * this class creates.
     */
    static final String TESTING_NOTIFY_CHANNEL_ID = "com.talvato.android.quinoa.testing";
    private static final String TESTING_NOTIFY_CHANNEL_NAME = "Testing";
    /**
     * Read as a count of seconds: 30 seconds is used both as the location request expiration and
     * as the alarm interval.
     */
    private static final int LOC_REQUEST = 30;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int GPS_ERROR_REQUEST_CODE = 999;
    public static final String EXTRA_TESTING_FEATURE = "extra_testing_feature";

    private Sense360Testing() {
        // do nothing
        // prevent instantiation of the Sense360Testing class
    }

    private static void createTestingNotificationChannel(final QuinoaContext quinoaContext) {
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(quinoaContext.getNotificationManager());
        // Notification channels exist only from Android O, so older devices skip creation; the
        // creator object is still built on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(TESTING_NOTIFY_CHANNEL_ID,
                                                                                 TESTING_NOTIFY_CHANNEL_NAME,
                                                                                 NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Builds a fresh constraint set for the survey and place-identification features: libraries,
     * multi-process provider, user id, SDK started and internet. Data-collection verification
     * builds its own list instead, without the user-id check but with the start result code,
     * location services and Wi-Fi checks.
     */
    private static TestingConstraint[] getTestingConstraints(final QuinoaContext quinoaContext) {
        return new TestingConstraint[] {
                new HasProperLibraries(new LibraryChecker()),
                new MultiProcessProviderRegistered(quinoaContext.getContext()),
                new HasUserId(new UserDataManager(quinoaContext)),
                new SdkStarted(new SdkManager(quinoaContext)),
                new ConnectedToInternet(quinoaContext, new DeviceServices(quinoaContext))
        };
    }

    /**
     * Simple error dialog whose OK button only dismisses it; it needs a context that can show
     * dialogs, here the calling activity.
     */
    private static void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    private static void showGooglePlayServicesErrorDialog(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Asks Play services for its current status and shows the error dialog that matches that
        // result code.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
        googleApiAvailability.getErrorDialog(activity, resultCode, GPS_ERROR_REQUEST_CODE).show();
    }

    /**
     * Starts a testing service used to check if Sense360 data collection is working
     *
     * @param activity - the Activity that triggers the verification service and will display any dialogs
     * @param validSdkStartRequestCode - the result code of starting the Sense360 sdk
     */
    public static void verifyDataCollection(Activity activity, final int validSdkStartRequestCode) {
        // Services are bound to the application context, while the activity is kept only for
        // showing the error dialogs.
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        TestManager testManager = new TestManager(quinoaContext);
        // The shutoff flag is stored before anything else runs, so the verification is not blocked
        // by the international shutoff.
        testManager.disableInternationalShutoff();
        createTestingNotificationChannel(quinoaContext);
        try {
            // Tracing is switched on globally before the build, so output from the verification
            // run is logged.
            Tracer.setEnabled(true);
            DeviceServices deviceServices = new DeviceServices(quinoaContext);
            // Constraints include the start result code the caller passed, location services and a
            // Wi-Fi connection, on top of the libraries, provider, SDK state and internet checks.
            DataCollectionVerificationBuilder
                    .build(quinoaContext, null, null, null, null,
                           new HasProperLibraries(new LibraryChecker()), new MultiProcessProviderRegistered(quinoaContext.getContext()),
                           new ValidSdkStartResultCode(validSdkStartRequestCode), new SdkStarted(new SdkManager(quinoaContext)),
                           new LocationServicesEnabled(deviceServices), new ConnectedToWifiAp(deviceServices),
                           new ConnectedToInternet(quinoaContext, deviceServices)).start();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Play services being unavailable is logged and answered with the platform's own
            // resolution dialog.
            Log.e(TAG, "Verify data collection", e);
            showGooglePlayServicesErrorDialog(activity);
        } catch (IllegalStateException e) {
            // An IllegalStateException is logged and its message is shown in a plain error dialog.
            Log.e(TAG, "Verify data collection", e);
            showDialog(activity, e.getMessage());
        }
    }

    /**
     * Triggers the travel and arrival foreground service.
     *
     * {@link TravelAndArrivalForegroundService}
     *
     * @param context - Any context
     */
    public static void triggerForegroundService(final Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // Asks for a location request that expires after 30 seconds with a one-second interval, a
        // location-based arrival, and an alarm interval of 30 seconds. The extra keys are plain
        // string literals.
        Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class)
                               .putExtra("locRequestExpirationMs", TimeConstants.SECOND.numMs(LOC_REQUEST))
                               .putExtra("locRequestIntervalMs", TimeConstants.SECOND.numMs())
                               .putExtra("extra_detect_type", DetectType.LOCATION.name())
                               .putExtra("extra_visit_type", VisitType.ARRIVAL.name())
                               .putExtra("extra_alarm_interval", TimeConstants.SECOND.numMs(LOC_REQUEST));
        intent.setAction("depart");
        quinoaContext.startService(intent);
    }

    /**
     * Triggers a config download used to verify that a survey notification will be displayed.
     *
     * @param context - Any context
     */
    public static void triggerSurveyNotification(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        TestManager testManager = new TestManager(quinoaContext);
        // Same preparation as data-collection verification: the shutoff is disabled and the
        // channel is created before the feature starts.
        testManager.disableInternationalShutoff();
        createTestingNotificationChannel(quinoaContext);
        // The scheduler built here is handed to the feature, which uses it both for the config
        // download and for the later notification check.
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
        new SurveyNotificationTesting(quinoaContext, periodicServiceScheduler, getTestingConstraints(quinoaContext)).start();
    }

    /**
     * Verifies that the 'Home' and 'Work' place identification proceeds correctly
     *
     * @param context - Any context
     */
    static void verifyPersonalizedPlacesIdentification(Context context,
                                                       double homeLatitude, double homeLongitude,
                                                       double workLatitude, double workLongitude) {
        // Package-private and reached through Sense360Triggers. Unlike the other two feature entry
        // points, it does not write the international shutoff flag.
        QuinoaContext quinoaContext = new QuinoaContext(context);
        createTestingNotificationChannel(quinoaContext);
        // Coordinates go straight to the feature. A value of 0 in either coordinate of a place
        // makes the feature write no fake visits for that place.
        new PersonalizedPlacesIdentificationVerification(quinoaContext,
                                                         homeLatitude, homeLongitude, workLatitude, workLongitude,
                                                         getTestingConstraints(quinoaContext)).start();
    }

}
