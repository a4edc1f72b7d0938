/*
 * Runs a foreground service driven by two intent actions. A departure intent saves a start time,
 * logs its extras, shows a persistent notification, logs the location and notification permission
 * states, and starts periodic location pulling through an alarm-based puller. An arrival intent
 * wires a job-scheduler sensor controller to a post-visit sensor controller and starts it on the
 * visit read from the intent. The run id taken from the departure intent is kept in a field and
 * tags later log events and the notification's click, delete and more-info broadcasts. The service
 * registers itself as a finish callback on the sensor controller, and finish() stops it.
 * destroyService then stops sensors, cancels the notification and pending location updates, and
 * clears the saved start time.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvato.android.quinoa.lib.BaseService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Foreground service that shows a notification while travelling, pulls locations on departure
 * and starts the post visit sensors on arrival.
 */
public class TravelAndArrivalForegroundService extends BaseService implements IRequestVisitLocationsViaJobScheduler {
    private static final String START_COMMAND_ERROR_MESSAGE = "error_message";
    static final String VISIT_CORRELATION_ID_KEY = "service_correlation_id";
    static final String VISIT_PARENT_CORRELATION_ID_KEY = "service_parent_correlation_id";
    /**
     * Extras key for the run id, used both when reading the departure intent and when tagging log
     * details and notification broadcast intents.
     */
    static final String TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID = "run_id";
    private static final String LOCATION_PERMISSION_STATUS = "location_permission_enabled";
    private static final String NOTIFICATIONS_ENABLED = "notifications_permission_enabled";
    /**
     * Used both to create the channel in buildNotification and to look up its importance when
     * logging notification permissions.
     */
    static final String FOREGROUND_NOTIFICATIONS_CHANNEL_ID = "com.talvato.android.quinoa.data_collection_channel";
    static final String FOREGROUND_NOTIFICATIONS_CHANNEL_NAME = "Location Notifications";
    private static final String NOTIFICATION_CHANNEL_IMPORTANCE = "notifications_channel_importance";

    public static final String DEPART_ACTION = "depart";
    static final String ARRIVAL_ACTION = "arrival";
    static final String MORE_INFO_URL = "https://privacy.example/data_optout";
    /**
     * Default notification id, used when the config names no notification or the named one cannot
     * be loaded; destroyService cancels this id.
     */
    static final int NOTIFICATION_ID = 201410141;

    /**
     * Set only by startSensors on an arrival intent, so it stays null on a departure-only run and
     * destroyService checks for that.
     */
    PostVisitSensorsController postVisitSensorsController;
    /**
     * Assigned only when a departure intent carries the run id key; otherwise null, and every
     * reader checks for null before using it.
     */
    private String travelAndArrivalForegroundServiceRunId;

    @Override
    protected void create() {
        // Nothing to do
    }

    @Override
    protected void startCommand(Intent intent, int flags, int startId) {
        tracer.trace("on Start");
        if (DEPART_ACTION.equals(intent.getAction())) {
            tracer.trace("Departed");
            saveServiceStartTime();
            // Must run before startTravellingLocationPulling, because it stores the run id that
            // the notification intents and permission logs read.
            logDepartureActionFromIntent(intent, EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_DEPART, "startCommand");
            startTravellingLocationPulling(intent);
        } else if (ARRIVAL_ACTION.equals(intent.getAction())) {
            tracer.trace("Arrival. Start Sensors.");
            getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ARRIVAL, TravelAndArrivalForegroundService.class, "startCommand", arrivalLogDetailsFromIntent(intent));
            // Sensors start only on API 26 and above; older versions log an error event and trace
            // a RuntimeException instead.
            if (shouldStartSensors()) {
                startSensors(intent);
            } else {
                logStartCommandError("Received start intent but running on < Android version 26");
                tracer.traceError(new RuntimeException("Received start intent but running on < Android version 26"));
            }
        } else {
            // A null action also ends up here, producing the message "Unknown action: null".
            String errorMessage = "Unknown action: "+intent.getAction();
            logStartCommandError(errorMessage);
            tracer.traceError(new RuntimeException(errorMessage));
        }
    }

    /**
     * True from API 26 (O) upward.
     */
    boolean shouldStartSensors() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void startSensors(Intent intent) {
        // The callback chain is job-scheduler controller → post-visit controller → this service,
        // and all links are set before start() is called.
        JobSchedulerSensorPullingController jobSchedulerSensorPullingController = getJobSchedulerSensorPullingController();
        PostVisitSensorsController postVisitSensorsController = getPostVisitSensorsController(jobSchedulerSensorPullingController);
        jobSchedulerSensorPullingController.setFinishCallback(postVisitSensorsController);
        postVisitSensorsController.addFinishCallback(this);
        // Kept in the field so destroyService can stop the sensors later.
        setSensorController(postVisitSensorsController);
        // Pull Sensors
        Visit visit = getVisitIntentMarshaller().extract(intent);
        postVisitSensorsController.start(visit, getSensorConfigSettings());
        // FAKE visits get an extra verification callback, added after the controller has started.
        if (visit.getVisitType() == VisitType.FAKE) {
            postVisitSensorsController.addFinishCallback(getDataCollectionVerification());
        }
    }

    private void startTravellingLocationPulling(Intent intent) {
        // Missing extras give 0 for the expiration and request interval, and
        // DEFAULT_ALARM_INTERVAL_MS for the alarm interval.
        long expirationDurationMillis = intent.getLongExtra(VisitDetectorController.LOC_REQUEST_EXPIRATION_MS, 0);
        long intervalMillis = intent.getLongExtra(VisitDetectorController.LOC_REQUEST_INTERVAL_MS, 0);
        String detectorTypeName = intent.getStringExtra(VisitUtils.EXTRA_DETECT_TYPE);
        String visitTypeName = intent.getStringExtra(VisitUtils.EXTRA_REGISTER_VISIT_TYPE);
        long alarmIntervalMs = intent.getLongExtra(VisitUtils.EXTRA_ALARM_INTERVAL_MS, VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS);

        // Promotes the service to the foreground before permission logging and location requests.
        showNotification();
        logLocationAndNotificationPermissionsStatus();
        requestLocationUpdates(alarmIntervalMs, expirationDurationMillis, intervalMillis, DetectType.fromName(detectorTypeName), VisitType.fromName(visitTypeName));
    }

    @Override
    public void setSensorController(final PostVisitSensorsController postVisitSensorsController) {
        this.postVisitSensorsController = postVisitSensorsController;
    }

    private void requestLocationUpdates(long alarmIntervalMs, final long expirationDuration, final long interval, final DetectType detectType, final VisitType visitType) {
        VisitLocationRequest visitLocationRequest = new VisitLocationRequest(alarmIntervalMs, expirationDuration, interval, detectType, visitType);
        getVisitLocationByAlarmPuller().restartPeriodicUpdates(visitLocationRequest);
    }

    /**
     * Location pulling is cancelled in destroyService through cancelAllPendingUpdates, not here.
     */
    @Override
    public void stopLocationUpdates() {
        // Do nothing here, we don't stop location updates
    }

    @Override
    public void finish() {
        // Logs the finish event, adding the run id only when one was received, then asks the
        // system to stop the service with stopSelf.
        Map<String, String> logDetails = new HashMap<>();
        if (travelAndArrivalForegroundServiceRunId != null) {
            logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, travelAndArrivalForegroundServiceRunId);
        }
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_FINISH, TravelAndArrivalForegroundService.class, "finish", logDetails);
        stopSelf();
    }

    @Override
    protected void destroyService() {
        tracer.trace("destroy");
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_COMPLETE, TravelAndArrivalForegroundService.class, "destroy", destroyLogDetails());
        // On older versions only an error is traced, and the sensors, notification and location
        // updates are left untouched; the start time is still cleared in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (postVisitSensorsController != null) {
                postVisitSensorsController.stop();
            }
            getNotificationManager().cancel(NOTIFICATION_ID);
            getVisitLocationByAlarmPuller().cancelAllPendingUpdates();
        } else {
            tracer.traceError(new RuntimeException("Received onDestroy but running on < Android version 26"));
        }
        clearServiceStartTime();
    }

    @Override
    protected void trimMemory(int level) {
        // Nothing to do
    }

    @Override
    protected void lowMemory() {
        // Nothing to do
    }

    private Map<String, String> destroyLogDetails() {
        Map<String, String> logDetails = new HashMap<>();
        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }
        return logDetails;
    }

    private void saveServiceStartTime() {
        // Stores the current time in milliseconds under "start_time"; apply() writes it
        // asynchronously, and clearServiceStartTime removes the same key.
        getSharedPreferences().edit().putLong("start_time", getTimeHelper().getCurrentTimeInMills()).apply();
    }

    private void clearServiceStartTime() {
        // remove the startTime
        getSharedPreferences().edit().remove("start_time").apply();
    }

    private void logLocationAndNotificationPermissionsStatus() {
        // Without a run id, neither permission event is logged.
        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            logLocationPermissionWithRunId(getTravelAndArrivalForegroundServiceRunId());
            logNotificationsPermissionWithRunId(getTravelAndArrivalForegroundServiceRunId());
        }
    }

    private void logLocationPermissionWithRunId(String runId) {
        Map<String, String> logDetails = new HashMap<>();
        logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, runId);
        // A new PermissionChecker is built on each call, and the result is logged as "true" or
        // "false".
        logDetails.put(LOCATION_PERMISSION_STATUS, Boolean.toString(permissionChecker().isLocationGranted(getQuinoaContext().getContext())));
        getGeneralEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_LOC_PERMISSION, TravelAndArrivalForegroundService.class, "logLocationPermissionWithRunId", logDetails);
    }

    private PermissionChecker permissionChecker() {
        return new PermissionChecker(new PermissionUtils(), false);
    }

    private void logNotificationsPermissionWithRunId(String runId) {
        Map<String, String> logDetails = new HashMap<>();
        logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, runId);
        logDetails.put(NOTIFICATIONS_ENABLED, Boolean.toString(areNotificationsEnabled(getQuinoaContext().getContext())));
        // Importance is added only if the channel exists, which may not be so when
        // showNotification used a configured notification and skipped buildNotification.
        addNotificationChannelImportanceLevelToEventDetails(logDetails, getQuinoaContext().getContext(), FOREGROUND_NOTIFICATIONS_CHANNEL_ID);
        getGeneralEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_NOTIFY_PERMISSION, TravelAndArrivalForegroundService.class, "logNotificationsPermissionWithRunId", logDetails);
    }

    boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void logStartCommandError(String errorMessage) {
        Map<String, String> logDetails = new HashMap<>();
        logDetails.put(START_COMMAND_ERROR_MESSAGE, errorMessage);
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR, TravelAndArrivalForegroundService.class, "startCommand", logDetails);
    }

    private void logDepartureActionFromIntent(Intent intent, EventTypes eventType, String method) {
        // Any exception here, including one from a departure intent with no extras (getExtras()
        // returns null), is caught below. The event is then not logged, the run id stays unset,
        // and departure handling continues.
        try {
            Map<String, String> logDetails = new HashMap<>();
            logDetails.put("locRequestExpirationMs", Long.toString(intent.getLongExtra("locRequestExpirationMs", 0)));
            logDetails.put("locRequestIntervalMs", Long.toString(intent.getLongExtra("locRequestIntervalMs", 0)));
            logDetails.put("extra_detect_type", intent.getStringExtra("extra_detect_type"));
            logDetails.put("extra_visit_type", intent.getStringExtra("extra_visit_type"));
            logDetails.put("extra_alarm_interval", Long.toString(intent.getLongExtra("extra_alarm_interval", 0)));
            if (intent.getExtras().containsKey(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID)) {
                // Sets the run id field as a side effect of logging, which later tags the
                // notification intents and events.
                travelAndArrivalForegroundServiceRunId = intent.getExtras().getString(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID);
                logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
            }
            getGeneralEventLogger().logNoLoc(eventType, getClass(), method, logDetails);
        } catch (Exception e) {
            // Failures go only to logcat and never stop the departure flow.
            Log.e(TravelAndArrivalForegroundService.class.getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    private Map<String, String> arrivalLogDetailsFromIntent(Intent intent) {
        Map<String, String> logDetails = new HashMap<>();
        // Unlike the departure path, a missing extras bundle is handled by skipping the
        // correlation ids.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey(VISIT_CORRELATION_ID_KEY)) {
                logDetails.put(VISIT_CORRELATION_ID_KEY, intent.getExtras().getString(VISIT_CORRELATION_ID_KEY));
            }
            if (intent.getExtras().containsKey(VISIT_PARENT_CORRELATION_ID_KEY)) {
                logDetails.put(VISIT_PARENT_CORRELATION_ID_KEY, intent.getExtras().getString(VISIT_PARENT_CORRELATION_ID_KEY));
            }
        }

        // Present only if this service instance handled a departure intent with a run id earlier.
        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            logDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }
        return logDetails;
    }

    private void showNotification() {
        tracer.trace("Show notification");

        ForegroundServiceConfig foregroundServiceConfig = getSdkManager().getForegroundServiceConfig();
        Notification notification;
        int notificationId;

        // Example: if the config names id 7 and DeviceServices returns a notification for it, the
        // service goes foreground with id 7. If it returns null, the service falls back to
        // NOTIFICATION_ID and a built notification, and logs an error event.
        if (foregroundServiceConfig.isNotificationIdSpecified()) {
            notificationId = foregroundServiceConfig.getNotificationId();
            notification = getDeviceServices().getNotification(notificationId);
            if (notification == null) {
                // if the id cannot be loaded, fall back to the default notification
                notificationId = NOTIFICATION_ID;
                notification = buildNotification(foregroundServiceConfig);
                getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR, TravelAndArrivalForegroundService.class, "showNotification", "Could not load notification from status bar.");
            }
        } else {
            // by default, create and use a notification
            notificationId = NOTIFICATION_ID;
            notification = buildNotification(foregroundServiceConfig);
        }

        // Uses whichever id and notification were chosen above.
        startForeground(notificationId, notification);
    }

    private Notification buildNotification(ForegroundServiceConfig foregroundServiceConfig) {
        QuinoaContext quinoaContext = getQuinoaContext();
        NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();

        // Notification channels exist only from API 26, so the channel is created before the
        // builder is pointed at it. On older versions NotificationCompat ignores setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            quinoaContext.createNotificationChannel(FOREGROUND_NOTIFICATIONS_CHANNEL_ID, FOREGROUND_NOTIFICATIONS_CHANNEL_NAME);
        }

        // The click action is attached only when the config asks to open the app.
        if (foregroundServiceConfig.openAppOnClick()) {
            builder.setContentIntent(notificationContentIntent(quinoaContext));
        }

        // The small icon is the app's own icon from its ApplicationInfo.
        builder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        builder.setContentTitle(foregroundServiceConfig.getTitle());
        builder.setContentText(foregroundServiceConfig.getMessage());
        builder.addAction(notificationMoreInfoAction());
        builder.setDeleteIntent(notificationDeleteIntent());
        // The notification does not cancel on tap. setDefaults(0) and an empty vibration pattern
        // turn off the default sound, vibration and lights.
        builder.setAutoCancel(false);
        builder.setDefaults(0);
        builder.setVibrate(new long[0]);
        builder.setChannelId(FOREGROUND_NOTIFICATIONS_CHANNEL_ID);
        return builder.build();
    }

    private PendingIntent notificationContentIntent(QuinoaContext quinoaContext) {
        // The click goes first to the broadcast receiver, which gets the app launch intent as an
        // extra rather than the launch intent being fired directly.
        Intent intent = new Intent(this, ForegroundNotificationEventReceiver.class);
        intent.setAction(ForegroundNotificationEventReceiver.ForegroundNotificationType.CLICK.toString());
        addRunIdToForegroundNotificationIntent(intent);

        Intent clickIntent = quinoaContext.getLaunchIntentForApp();
        // Opens the app in a new task and clears any existing task for it.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ForegroundNotificationEventReceiver.FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY, clickIntent);

        // All three pending intents use request code 0 but different actions, so they do not
        // overwrite each other. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
        // one, such as a new run id, and FLAG_ONE_SHOT lets it fire only once.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    private PendingIntent notificationDeleteIntent() {
        Intent intent = new Intent(this, ForegroundNotificationEventReceiver.class);
        intent.setAction(ForegroundNotificationEventReceiver.ForegroundNotificationType.DELETE.toString());
        addRunIdToForegroundNotificationIntent(intent);

        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    private NotificationCompat.Action notificationMoreInfoAction() {
        Intent intent = new Intent(this, ForegroundNotificationEventReceiver.class);
        intent.setAction(ForegroundNotificationEventReceiver.ForegroundNotificationType.MORE_INFO.toString());
        // A configured custom activity takes precedence; exactly one of the activity-name or URL
        // extras is put on the intent.
        String customMoreInfoActivityName = getSdkManager().getForegroundServiceConfig().getCustomMoreInfoActivityName();

        // if we find a custom Activity to open for more info, use it
        if (customMoreInfoActivityName != null) {
            intent.putExtra(ForegroundNotificationEventReceiver.MORE_INFO_ACTIVITY_KEY, customMoreInfoActivityName);
        } else {
            // otherwise default to the web page for more info
            intent.putExtra(ForegroundNotificationEventReceiver.MORE_INFO_URL_KEY, getMoreInfoUrl());
        }
        addRunIdToForegroundNotificationIntent(intent);

        // Unlike the click and delete intents, this one is not one-shot, so the action can be used
        // repeatedly.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent morePendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);
        // Icon 0 means the action shows no icon of its own.
        return new NotificationCompat.Action.Builder(0, "More Info", morePendingIntent).build();
    }

    private String getMoreInfoUrl() {
        QuinoaContext quinoaContext = getQuinoaContext();
        // Appends the app name, the user id, a fixed p=2 and the app id as query parameters by
        // string concatenation.
        return MORE_INFO_URL
                + "?appname=" + quinoaContext.getAppName()
                + "&user_id=" + getUserDataManager().getUserId()
                + "&p=2"
                + "&app_id=" + quinoaContext.getAppId();
    }

    private void addNotificationChannelImportanceLevelToEventDetails(Map<String, String> eventDetails, Context context, String notificationChannel) {
        // Channel lookups need API 26; an empty channel id is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(notificationChannel)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both a missing NotificationManager and a channel that was never created leave the
            // map unchanged.
            if (notificationManager != null && notificationManager.getNotificationChannel(notificationChannel) != null) {
                // Importance is logged as its integer value.
                eventDetails.put(NOTIFICATION_CHANNEL_IMPORTANCE, Integer.toString(notificationManager.getNotificationChannel(notificationChannel).getImportance()));
            }
        }
    }

    private Intent addRunIdToForegroundNotificationIntent(Intent intent) {
        // Mutates the given intent in place; the returned reference is the same object.
        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            intent.putExtra(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }
        return intent;
    }

    DataCollectionVerification getDataCollectionVerification() {
        return DataCollectionVerificationBuilder.build(getQuinoaContext());
    }

    JobSchedulerSensorPullingController getJobSchedulerSensorPullingController() {

        // A new controller is built per call; startSensors passes the one instance it creates both
        // into the post-visit controller and into its finish callback.
        return new JobSchedulerSensorPullingController(
                quinoaContext.getAlarmManager(),
                getTimeHelper());
    }

    VisitIntentMarshaller getVisitIntentMarshaller() {
        return new VisitIntentMarshaller(quinoaContext);
    }

    TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    PostVisitSensorsController getPostVisitSensorsController(JobSchedulerSensorPullingController jobSchedulerSensorPullingController) {
        // The job-scheduler controller is wrapped by SensorPullingManager, so sensor pulling for
        // the visit is scheduled through it.
        return new PostVisitSensorsController(new SensorPullingManager(
                new BuilderFactory(),
                ConfigProvider.INSTANCE,
                jobSchedulerSensorPullingController),
                quinoaContext,
                new PostVisitRecorderBuilder(quinoaContext),
                new UserDataManager(quinoaContext),
                new DataCollectionManager(
                        new PersonalizedPlacesManager(quinoaContext),
                        new LocationForPersonalizedPlaceChecker(),
                        new Random())
        );
    }

    SensorConfigSettings getSensorConfigSettings() {
        // Reads the sensor settings from the shared config singleton at the time of the call.
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult().getSensorConfigSettings();
    }

    DeviceServices getDeviceServices() {
        return new DeviceServices(quinoaContext);
    }

    SharedPreferences getSharedPreferences() {
        // The same preferences file holds the start time written on departure and removed on
        // destroy.
        return getQuinoaContext().getSharedPreferences("arrival_foreground_detector_file_store");
    }

    NotificationManager getNotificationManager() {
        return quinoaContext.getNotificationManager();
    }

    SdkManager getSdkManager() {
        return new SdkManager(quinoaContext);
    }

    String getTravelAndArrivalForegroundServiceRunId() {
        return travelAndArrivalForegroundServiceRunId;
    }

    VisitLocationByAlarmPuller getVisitLocationByAlarmPuller() {
        QuinoaContext quinoaContext = getQuinoaContext();
        // A new puller is built on each call, so restartPeriodicUpdates on departure and
        // cancelAllPendingUpdates on destroy run on different instances.
        return new VisitLocationByAlarmPuller(quinoaContext,
                new AlarmManagerCompat(quinoaContext.getAlarmManager()),
                new TimeHelper());
    }

    UserDataManager getUserDataManager() {
        return new UserDataManager(getQuinoaContext());
    }
}
