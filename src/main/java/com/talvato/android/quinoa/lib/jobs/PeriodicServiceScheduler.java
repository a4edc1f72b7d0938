/*
 * Schedules, reschedules, triggers and cancels eleven periodic background services, each of which
 * has both a GcmNetworkManager task class and a JobService class. Every enable method picks the
 * JobService only when SenseJobScheduler.shouldUseAnyJobSchedulerApi() is true, bundles it with
 * the GCM class, tag, interval and two flags into a SenseJobRequest, and hands that to
 * SenseJobScheduler. The public schedule methods take intervals from ConfigProvider,
 * QuinoaNotificationManager or BuildConfig defaults. updateAlarm reschedules seven config-driven
 * services when new settings change their interval, and the trigger methods ask for one immediate
 * run with extras. cancelAll removes everything by class and then clears ScheduledServiceManager
 * state.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.annotation.TargetApi;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadGcmService;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadJobService;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingGcmService;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingJobService;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingGcmService;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingJobService;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatGcmService;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationRefresherGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationRefresherJobService;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierGcmService;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierJobService;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.PersonalizedPlacesIdentificationVerification;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorGcmService;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorJobService;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorGcmService;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorJobService;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorGcmService;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorJobService;

public class PeriodicServiceScheduler {

    /**
     * Sentinel for "no interval". getDefaultInterval returns it for config types it does not map,
     * and getNewInterval passes it as the fallback. updateAlarm skips a type whenever either of
     * these values equals it.
     */
    static final long UNAVAILABLE_INTERVAL = -1;
    /**
     * These defaults are read from BuildConfig, so they are fixed per build rather than set here.
     * All of them except DEFAULT_REFRESH_INTERVAL_HOURS are named in seconds.
     */
    static final long DEFAULT_HEARTBEAT_INTERVAL_SECS = BuildConfig.DEFAULT_HEARTBEAT_INTERVAL_SECS; // 1 hour
    static final long DEFAULT_VISIT_ANNOTATION_INTERVAL_S = BuildConfig.DEFAULT_VISIT_ANNOTATION_INTERVAL_SECS; // 8 hours
    static final long DEFAULT_EVENT_UPLOAD_INTERVAL_S = BuildConfig.DEFAULT_EVENT_UPLOAD_INTERVAL_SECS; // 8 hours
    static final long DEFAULT_CONFIG_UPDATE_INTERVAL_S = BuildConfig.DEFAULT_CONFIG_UPDATE_INTERVAL_SECS; // 12 hours
    static final long DEFAULT_ERROR_UPLOAD_INTERVAL_S = BuildConfig.DEFAULT_ERROR_UPLOAD_INTERVAL_SECS; // 24 hours
    static final long DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S = BuildConfig.DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_SECS; // 24 hours
    /**
     * Unlike its neighbours, this default is public and counts hours.
     * scheduleNotificationRefresher passes it through TimeConstants.HOUR.asSeconds before
     * scheduling.
     */
    public static final int DEFAULT_REFRESH_INTERVAL_HOURS = 48; // 48 hours
    static final long DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S = BuildConfig.DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_SECS; // 15 minutes
    static final long DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_S = BuildConfig.DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS; // 48 hours
    static final long DEVICE_CHARGING_CHECKER_INTERVAL_SECS = BuildConfig.DEVICE_CHARGING_CHECKER_INTERVAL_SECS; // 1 hour
    static final long FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS = BuildConfig.FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS; // 1 hour

    private static final Tracer TRACER = new Tracer(PeriodicServiceScheduler.class.getSimpleName());

    /**
     * Used only to obtain the platform JobScheduler when cancelling job services.
     */
    private final QuinoaContext quinoaContext;
    /**
     * Used only to cancel GCM tasks; all scheduling goes through senseJobScheduler instead.
     */
    private final GcmNetworkManager gcmNetworkManager;
    /**
     * Touched only by cancelAll, which clears its info after the cancels.
     */
    private final ScheduledServiceManager scheduledServiceManager;
    /**
     * Source of the availability-checker interval; nothing else here reads it.
     */
    private final QuinoaNotificationManager notificationManager;
    /**
     * Chooses the backend through shouldUseAnyJobSchedulerApi and receives every scheduling
     * request and instant trigger.
     */
    private final SenseJobScheduler senseJobScheduler;
    /**
     * Supplies the "interval" and "refreshIntervalHours" values per GeneralConfigType, with
     * caller-given fallbacks.
     */
    private final ConfigProvider configProvider;

    /**
     * The constructor only stores its collaborators and schedules nothing. Callers must invoke
     * enableAll or the individual schedule methods to start any service.
     */
    public PeriodicServiceScheduler(QuinoaContext quinoaContext,
                                    GcmNetworkManager gcmNetworkManager,
                                    ScheduledServiceManager scheduledServiceManager,
                                    QuinoaNotificationManager notificationManager,
                                    SenseJobScheduler senseJobScheduler,
                                    ConfigProvider configProvider) {
        this.quinoaContext = quinoaContext;
        this.gcmNetworkManager = gcmNetworkManager;
        this.scheduledServiceManager = scheduledServiceManager;
        this.notificationManager = notificationManager;
        this.senseJobScheduler = senseJobScheduler;
        this.configProvider = configProvider;
    }

    /**
     * Makes one cancelAllTasks call for each of the eleven GCM classes, with no API-level or
     * scheduler check. This clears GCM tasks even when JobScheduler is the current choice. The
     * list must stay in step with the enable methods, or a newly added service keeps running after
     * cancelAll.
     */
    private void cancelAllGcmServices() {
        final Class[] allServices = new Class[]{
                NotificationAvailabilityCheckerGcmService.class,
                NotificationRefresherGcmService.class,
                NotificationEventUploaderGcmService.class,
                ErrorUploadingGcmService.class,
                PersonalizedPlacesIdentifierGcmService.class,
                EventUploadingGcmService.class,
                HeartbeatGcmService.class,
                VisitAnnotatorGcmService.class,
                ConfigDownloadGcmService.class,
                ForegroundServiceDetectorGcmService.class,
                DeviceChargingDetectorGcmService.class
        };

        for (Class cls : allServices) {
            gcmNetworkManager.cancelAllTasks(cls);
        }
    }

    /**
     * For each of the eleven JobService classes, cancels both the one-shot and the periodic job
     * id, so neither kind survives. The ids come from JobSchedulerTaskHelper keyed by class, so
     * they must match the ids used when scheduling. Nothing happens when
     * shouldUseAnyJobSchedulerApi is false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelAllJobServices() {
        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            final Class[] allJobServices = new Class[]{
                    EventUploadingJobService.class,
                    VisitAnnotatorJobService.class,
                    HeartbeatJobService.class,
                    ConfigDownloadJobService.class,
                    ErrorUploadingJobService.class,
                    NotificationEventUploaderJobService.class,
                    PersonalizedPlacesIdentifierJobService.class,
                    NotificationAvailabilityCheckerJobService.class,
                    NotificationRefresherJobService.class,
                    ForegroundServiceDetectorJobService.class,
                    DeviceChargingDetectorJobService.class
            };

            JobScheduler jobScheduler = quinoaContext.getJobScheduler();
            for (Class jobService : allJobServices) {
                TRACER.trace("Cancelling Jobs for " + jobService.getSimpleName());
                jobScheduler.cancel(JobSchedulerTaskHelper.getOneShotJobid(jobService));
                jobScheduler.cancel(JobSchedulerTaskHelper.getPeriodicJobid(jobService));
            }
        }
    }

    /**
     * jobService stays null unless the job scheduler API is to be used, and the request is built
     * either way. The flag pair here is true then false, the same pair used by the error, event,
     * notification-event, personalized-place and visit requests. Every request gets a fresh empty
     * Bundle.
     */
    private void enableConfigDownloading(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableConfigDownloading shouldUseAnyJobSchedulerApi = true");
            jobService = ConfigDownloadJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                ConfigDownloadGcmService.class,
                ConfigDownloadGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Same shape as the other enable methods, but this is the only request whose flags are false
     * then true. It is only called with a fixed BuildConfig interval from
     * scheduleChargingDetector, and updateAlarm never reaches it.
     */
    private void enableDeviceChargingDetector(long interval, boolean updateRunningTask) {
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("enableDeviceChargingDetector shouldUseAnyJobSchedulerApi = true");
            jobService = DeviceChargingDetectorJobService.class;
        }
        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                DeviceChargingDetectorGcmService.class,
                DeviceChargingDetectorGcmService.TAG,
                false,
                true,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Called with updateRunningTask false by scheduleErrorUploading. updateAlarm calls it with
     * true when ERROR_UPLOADING receives a different interval.
     */
    private void enableErrorUploading(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = ErrorUploadingJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                ErrorUploadingGcmService.class,
                ErrorUploadingGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * scheduleEventUploading passes false for updateRunningTask. updateAlarm passes true when the
     * EVENT_UPLOAD interval changes.
     */
    private void enableEventUploading(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableEventUploading shouldUseAnyJobSchedulerApi = true");
            jobService = EventUploadingJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                EventUploadingGcmService.class,
                EventUploadingGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Uses flags false, false, as do the heartbeat and both notification checker requests. It is
     * only called with FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS, so config cannot change this
     * interval.
     */
    private void enableForegroundServiceDetector(long interval, boolean updateRunningTask) {
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("enableForegroundServiceDetector shouldUseAnyJobSchedulerApi = true");
            jobService = ForegroundServiceDetectorJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                ForegroundServiceDetectorGcmService.class,
                ForegroundServiceDetectorGcmService.TAG,
                false,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * The interval comes from HEARTBEAT config through scheduleHeartbeat, or from new settings
     * through updateAlarm.
     */
    private void enableHeartbeat(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableHeartbeat shouldUseAnyJobSchedulerApi = true");
            jobService = HeartbeatJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                HeartbeatGcmService.class,
                HeartbeatGcmService.TAG,
                false,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Public, so outside callers can reschedule the availability checker with any interval and
     * updateRunningTask value. updateAlarm does not cover this service.
     */
    public void enableNotificationAvailabilityChecker(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableNotificationAvailabilityChecker shouldUseAnyJobSchedulerApi = true");
            jobService = NotificationAvailabilityCheckerJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                NotificationAvailabilityCheckerGcmService.class,
                NotificationAvailabilityCheckerGcmService.TAG,
                false,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Also public. The interval must already be in the unit the other requests use;
     * scheduleNotificationRefresher gets there by converting hours.
     */
    public void enableNotificationRefresher(long interval, boolean updateRunningTask){
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableNotificationRefresher shouldUseAnyJobSchedulerApi = true");
            jobService = NotificationRefresherJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                NotificationRefresherGcmService.class,
                NotificationRefresherGcmService.TAG,
                false,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * This is the only service updateAlarm reschedules for the NOTIFICATION type. The refresher
     * reads NOTIFICATION config too, under another key, but a changed value does not reschedule it
     * there.
     */
    private void enableNotificationUploading(long interval, boolean updateRunningTask) {
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("enableNotificationUploading shouldUseAnyJobSchedulerApi = true");
            jobService = NotificationEventUploaderJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                NotificationEventUploaderGcmService.class,
                NotificationEventUploaderGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Linked to the HOME_DETERMINATION config type both in
     * schedulePersonalizedPlacesIdentification and in updateAlarm.
     */
    private void enablePersonalizedPlacesIdentifier(long interval, boolean updateRunningTask) {
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("enablePersonalizedPlacesIdentifier shouldUseAnyJobSchedulerApi = true");
            jobService = PersonalizedPlacesIdentifierJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                PersonalizedPlacesIdentifierGcmService.class,
                PersonalizedPlacesIdentifierGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Linked to the VISIT_ANNOTATION config type for both first scheduling and rescheduling.
     */
    private void enableVisitAnnotating(long interval, boolean updateRunningTask) {
        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()) {
            TRACER.trace("enableVisitAnnotating shouldUseAnyJobSchedulerApi = true");
            jobService = VisitAnnotatorJobService.class;
        }

        SenseJobRequest senseJobRequest = new SenseJobRequest(interval,
                updateRunningTask,
                jobService,
                VisitAnnotatorGcmService.class,
                VisitAnnotatorGcmService.TAG,
                true,
                false,
                new Bundle());

        senseJobScheduler.scheduleJob(senseJobRequest);
    }

    /**
     * Reads the stored "interval" for a type, falling back to defaultValue. updateAlarm compares
     * this with the incoming value to decide whether to reschedule.
     */
    private long getCurrentInterval(GeneralConfigType generalConfigType, long defaultValue) {
        return configProvider.getGeneralConfigValue(generalConfigType, "interval", defaultValue);
    }

    /**
     * Maps the seven config-driven types to their build defaults; any other type keeps
     * UNAVAILABLE_INTERVAL. This switch and the one in updateAlarm must list the same types. A
     * default that equalled UNAVAILABLE_INTERVAL would make updateAlarm skip that type.
     */
    private long getDefaultInterval(GeneralConfigType generalConfigType) {
        long interval = UNAVAILABLE_INTERVAL;

        switch (generalConfigType) {
            case HEARTBEAT:
                interval = DEFAULT_HEARTBEAT_INTERVAL_SECS;
                break;
            case VISIT_ANNOTATION:
                interval = DEFAULT_VISIT_ANNOTATION_INTERVAL_S;
                break;
            case NOTIFICATION:
                interval = DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_S;
                break;
            case HOME_DETERMINATION:
                interval = DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S;
                break;
            case CONFIGURATION:
                interval = DEFAULT_CONFIG_UPDATE_INTERVAL_S;
                break;
            case EVENT_UPLOAD:
                interval = DEFAULT_EVENT_UPLOAD_INTERVAL_S;
                break;
            case ERROR_UPLOADING:
                interval = DEFAULT_ERROR_UPLOAD_INTERVAL_S;
                break;
        }

        return interval;
    }

    /**
     * Reads "interval" from the supplied sensor settings rather than from stored config. It falls
     * back to UNAVAILABLE_INTERVAL, so an absent value leaves the schedule as it is.
     */
    private long getNewInterval(SensorConfigSettings sensorConfigSettings, GeneralConfigType generalConfigType) {
        return configProvider.getGeneralConfigValue(sensorConfigSettings, generalConfigType, "interval", UNAVAILABLE_INTERVAL);
    }

    /**
     * GCM tasks are cancelled on any API level. Job services are cancelled only from API 22 up,
     * and only when the job scheduler API is in use. Scheduled-service info is cleared last, after
     * both kinds of cancel.
     */
    public void cancelAll() {
        cancelAllGcmServices();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            cancelAllJobServices();
        }

        scheduledServiceManager.clearAllInfo();
    }

    /**
     * Schedules all eleven services in a fixed order, each with updateRunningTask false. Each call
     * reads its interval fresh from its own source.
     */
    public void enableAll() {
        scheduleHeartbeat();
        scheduleVisitAnnotating();
        scheduleEventUploading();
        scheduleConfigDownloading();
        scheduleErrorUploading();
        schedulePersonalizedPlacesIdentification();
        scheduleNotificationAvailabilityChecker();
        scheduleNotificationRefresher();
        scheduleNotificationUploading();
        scheduleForegroundServiceDetector();
        scheduleChargingDetector();
    }

    /**
     * Uses a fixed build-time interval with no config lookup, like
     * scheduleForegroundServiceDetector.
     */
    public void scheduleChargingDetector() {
        enableDeviceChargingDetector(DEVICE_CHARGING_CHECKER_INTERVAL_SECS, false);
    }

    /**
     * Uses the stored CONFIGURATION interval, or the build default when none is stored.
     */
    public void scheduleConfigDownloading(){
        long interval = getCurrentInterval(GeneralConfigType.CONFIGURATION, DEFAULT_CONFIG_UPDATE_INTERVAL_S);
        enableConfigDownloading(interval, false);
    }

    public void scheduleErrorUploading(){
        long interval = getCurrentInterval(GeneralConfigType.ERROR_UPLOADING, DEFAULT_ERROR_UPLOAD_INTERVAL_S);
        enableErrorUploading(interval, false);
    }

    public void scheduleEventUploading(){
        long interval = getCurrentInterval(GeneralConfigType.EVENT_UPLOAD, DEFAULT_EVENT_UPLOAD_INTERVAL_S);
        enableEventUploading(interval, false);
    }

    /**
     * Config never affects this interval; only a new build changes it.
     */
    public void scheduleForegroundServiceDetector() {
        enableForegroundServiceDetector(FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS, false);
    }

    public void scheduleHeartbeat(){
        long interval = getCurrentInterval(GeneralConfigType.HEARTBEAT, DEFAULT_HEARTBEAT_INTERVAL_SECS);
        enableHeartbeat(interval, false);
    }

    /**
     * The interval comes from QuinoaNotificationManager rather than ConfigProvider, with the build
     * default passed as fallback.
     */
    public void scheduleNotificationAvailabilityChecker(){
        long newInterval = notificationManager.getInterval(DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S);
        enableNotificationAvailabilityChecker(newInterval, false);
    }

    public void scheduleNotificationRefresher(){
        // Example: with no stored value, 48 is read and passed through
        // TimeConstants.HOUR.asSeconds, and the result becomes the interval.
        int refreshIntervalHours = configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "refreshIntervalHours", DEFAULT_REFRESH_INTERVAL_HOURS);
        enableNotificationRefresher(TimeConstants.HOUR.asSeconds(refreshIntervalHours), false);
    }

    /**
     * Shares the NOTIFICATION type with the refresher but reads the "interval" key, not
     * "refreshIntervalHours".
     */
    public void scheduleNotificationUploading() {
        long interval = getCurrentInterval(GeneralConfigType.NOTIFICATION, DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_S);
        enableNotificationUploading(interval, false);
    }

    /**
     * HOME_DETERMINATION is the config type for personalized places, matching the mapping in
     * getDefaultInterval.
     */
    public void schedulePersonalizedPlacesIdentification() {
        long interval = getCurrentInterval(GeneralConfigType.HOME_DETERMINATION, DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S);
        enablePersonalizedPlacesIdentifier(interval, false);
    }

    public void scheduleVisitAnnotating() {
        long interval = getCurrentInterval(GeneralConfigType.VISIT_ANNOTATION, DEFAULT_VISIT_ANNOTATION_INTERVAL_S);
        enableVisitAnnotating(interval, false);
    }

    /**
     * Requests one immediate config download. A null testingFeatureType leaves the bundle empty;
     * otherwise its id is stored under EXTRA_TESTING_FEATURE. The flags true, false match the
     * periodic config request.
     */
    public void triggerInstantConfigDownloading(TestingFeatureType testingFeatureType){
        Bundle extras = new Bundle();

        if (testingFeatureType != null) {
            extras.putInt(Sense360Testing.EXTRA_TESTING_FEATURE, testingFeatureType.getId());
        }

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = ConfigDownloadJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                ConfigDownloadGcmService.class,
                extras,
                true,
                false);
    }

    /**
     * verification and forceUpload set independent boolean extras, so either, both or neither may
     * be present. With both false the bundle is empty.
     */
    public void triggerInstantEventUploading(boolean verification, boolean forceUpload) {
        Bundle extras = new Bundle();

        if (verification) {
            extras.putBoolean(DataCollectionVerification.EXTRA_TESTING, true);
        }

        if (forceUpload) {
            extras.putBoolean(DataCollectionVerification.EXTRA_FORCED, true);
        }

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = EventUploadingJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                EventUploadingGcmService.class,
                extras,
                true,
                false);
    }

    /**
     * Sends an empty bundle and flags false, false, the same pair the periodic heartbeat uses.
     */
    public void triggerInstantHeartbeat() {

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = HeartbeatJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                HeartbeatGcmService.class,
                new Bundle(),
                false,
                false);
    }

    /**
     * Only EXTRA_TESTING can be added. The flags false, false match the periodic checker.
     */
    public void triggerInstantNotificationAvailabilityChecking(boolean verification) {
        Bundle extras = new Bundle();

        if (verification) {
            extras.putBoolean(DataCollectionVerification.EXTRA_TESTING, true);
        }

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = NotificationAvailabilityCheckerJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                NotificationAvailabilityCheckerGcmService.class,
                extras,
                false,
                false);
    }

    /**
     * Requests an immediate personalized-place run, carrying home and work coordinates in the
     * extras.
     */
    public void triggerInstantPersonalizedPlacesIdentification(boolean verification, boolean retry,
                                                               double homeLatitude, double homeLongitude,
                                                               double workLatitude, double workLongitude) {
        Bundle extras = new Bundle();

        // verification and retry set the same EXTRA_TESTING flag, so the extras alone cannot tell
        // them apart.
        if (verification || retry) {
            extras.putBoolean(DataCollectionVerification.EXTRA_TESTING, true);
        }

        // All four coordinates are stored in every case, even when neither flag is set.
        extras.putDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LATITUDE, homeLatitude);
        extras.putDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LONGITUDE, homeLongitude);
        extras.putDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LATITUDE, workLatitude);
        extras.putDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LONGITUDE, workLongitude);

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = PersonalizedPlacesIdentifierJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                PersonalizedPlacesIdentifierGcmService.class,
                extras,
                true,
                false);
    }

    /**
     * Adds EXTRA_TESTING only when verification is true. The flags true, false match the periodic
     * visit request.
     */
    public void triggerInstantVisitAnnotating(boolean verification) {
        Bundle extras = new Bundle();

        if (verification) {
            extras.putBoolean(DataCollectionVerification.EXTRA_TESTING, true);
        }

        Class jobService = null;

        if (senseJobScheduler.shouldUseAnyJobSchedulerApi()){
            TRACER.trace("enableErrorUploading shouldUseAnyJobSchedulerApi = true");
            jobService = VisitAnnotatorJobService.class;
        }

        senseJobScheduler.triggerInstantly(jobService,
                VisitAnnotatorGcmService.class,
                extras,
                true,
                false);
    }

    /**
     * Example: HEARTBEAT stored at 3600 and settings giving 7200 means a default exists and the
     * new value differs, so enableHeartbeat(7200, true) runs. Settings giving 3600, or no interval
     * at all, change nothing. An empty serviceTypes list does nothing.
     */
    public void updateAlarm(SensorConfigSettings sensorConfigSettings, GeneralConfigType... serviceTypes) {
        for (GeneralConfigType generalConfigType : serviceTypes) {
            long defaultInterval = getDefaultInterval(generalConfigType);

            // Types without a build default are skipped before any config is read.
            if (defaultInterval != UNAVAILABLE_INTERVAL) {
                long currentInterval = getCurrentInterval(generalConfigType, defaultInterval);
                long newInterval = getNewInterval(sensorConfigSettings, generalConfigType);

                // Both checks matter. Without the first, an absent value would schedule with -1.
                // Without the second, an unchanged interval would still be sent as an update of
                // the running task.
                if (((newInterval != UNAVAILABLE_INTERVAL)) && (newInterval != currentInterval)) {
                    TRACER.trace("Updating " + generalConfigType + " interval from " + currentInterval + " to " + newInterval);

                    // Only this path passes updateRunningTask true, so the request is flagged to
                    // update an existing task rather than add a first one.
                    switch (generalConfigType) {
                        case HEARTBEAT:
                            enableHeartbeat(newInterval, true);
                            break;
                        case CONFIGURATION:
                            enableConfigDownloading(newInterval, true);
                            break;
                        case HOME_DETERMINATION:
                            enablePersonalizedPlacesIdentifier(newInterval, true);
                            break;
                        case VISIT_ANNOTATION:
                            enableVisitAnnotating(newInterval, true);
                            break;
                        case NOTIFICATION:
                            enableNotificationUploading(newInterval, true);
                            break;
                        case EVENT_UPLOAD:
                            enableEventUploading(newInterval, true);
                            break;
                        case ERROR_UPLOADING:
                            enableErrorUploading(newInterval, true);
                            break;
                        default:
                            TRACER.traceWarning("Undefined config type to update alarm for: " + generalConfigType);
                            break;
                    }
                }
            }
        }
    }
}
