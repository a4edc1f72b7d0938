/*
 * Runs sensor data collection for a visit delivered by intent, and ends it when stop intents name
 * the sensors that have finished. startCommand has two paths. A stop-pulling intent stops the
 * named sensors, and once the pulling manager reports nothing in progress, the service cleans up
 * and stops itself. Any other intent must carry a visit: a DataCollectionManager judges that
 * visit, and tryToStartSensors either starts pulling into the two static event recorders or writes
 * a skip event. cleanup stops pulling and closes and nulls both recorders; it runs on destroy,
 * when pulling ends, and before a new visit replaces one in progress. Each collaborator comes from
 * a package-private factory method that a subclass in the same package can override.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.BaseService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.sensorpulling.AlarmSensorPullingController;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingController;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingIntentHelper;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class VisitToTimedPullerService extends BaseService {
    public static final String ACTION_STOP_SENSOR_PULLING = "com.talvato.quinoa.action.STOP_SENSOR_PULLING";
    public static final String EXTRA_SENSORS_TO_STOP = "extra_sensors_to_stop";

    /**
     * Shared, publicly visible recorder for the current visit. buildEventRecorders sets it,
     * cleanup closes it and resets it to null, and logLowMemoryEvent checks it for null before
     * writing memory events.
     */
    public static volatile IRecordEventItems regularEventDataRecorder = null;
    /**
     * High-frequency counterpart of the regular recorder, built from the same builder and visit,
     * passed to startSensors, and closed and nulled by cleanup.
     */
    public static volatile IRecordEventItems highFrequencyEventDataRecorder = null;
    private SensorPullingIntentHelper sensorPullingIntentHelper;
    private SensorPullingManager sensorPullingManager;
    /**
     * Overwritten only when an incoming intent carries a visit, so a later stop intent without a
     * visit still knows whether the visit being finished was fake.
     */
    private boolean isLastVisitFake = false;

    /**
     * Both recorders come from one builder for the same visit; the regular one is used for skip
     * and memory events as well as sensor data.
     */
    private void buildEventRecorders(QuinoaContext quinoaContext, Visit visit) {
        PostVisitRecorderBuilder postVisitRecorderBuilder = buildPostVisitRecorderBuilder(quinoaContext);
        regularEventDataRecorder = postVisitRecorderBuilder.createRecorder(visit);
        highFrequencyEventDataRecorder = postVisitRecorderBuilder.createHighFrequencyEventRecorder(quinoaContext, visit);
    }

    /**
     * Writes a SKIP_DATA_COLLECTION event whose only item, "reason", is the status description;
     * the regular recorder must already exist, which tryToStartSensors guarantees by building
     * recorders before deciding.
     */
    private void recordSkipDataCollectionEvent(ISourceEventData sourceEventData, DataCollectionStatus status) {
        Map<String, String> recordedItems = new HashMap<>();
        recordedItems.put("reason", status.getDescription());
        regularEventDataRecorder.onEventOccured(sourceEventData, new GenericEventData(new Date(), EventTypes.SKIP_DATA_COLLECTION, recordedItems));
    }

    /**
     * Same as the skip event above but with its own event type and no extra items, used only for
     * SKIP_ON_DEPARTURE.
     */
    private void recordSkipDepartureDataCollectionEvent(ISourceEventData sourceEventData) {
        regularEventDataRecorder.onEventOccured(sourceEventData, new GenericEventData(new Date(), EventTypes.SKIP_DEPARTURE_DATA_COLLECTION));
    }

    AppContext buildAppContext(QuinoaContext quinoaContext, UserDataManager userDataManager,
                               int configId, Visit visit) {
        return AppContext.buildPostVisitAppContext(quinoaContext, userDataManager, configId, visit);
    }

    PostVisitRecorderBuilder buildPostVisitRecorderBuilder(QuinoaContext quinoaContext) {
        return new PostVisitRecorderBuilder(quinoaContext);
    }

    /**
     * Stops pulling first, then closes each recorder that exists and sets it to null, so a
     * repeated call (for example destroyService after a completed run) only stops the manager
     * again and skips the file closes.
     */
    void cleanup(QuinoaContext quinoaContext) {
        tracer.trace("Clean up");
        sensorPullingManager.stop(quinoaContext);
        if (regularEventDataRecorder != null) {
            regularEventDataRecorder.closeFile();
            regularEventDataRecorder = null;
        }
        if (highFrequencyEventDataRecorder != null) {
            highFrequencyEventDataRecorder.closeFile();
            highFrequencyEventDataRecorder = null;
        }
    }

    @Override
    protected void create() {
        sensorPullingIntentHelper = getSensorPullingIntentHelper();
        sensorPullingManager = getSensorPullingManager(getConfigProvider(),
                getSensorPullingController(quinoaContext, getTimeHelper(),
                        getAlarmManagerCompat(quinoaContext.getAlarmManager()),
                        sensorPullingIntentHelper));
    }

    PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    @Override
    protected void destroyService() {
        cleanup(quinoaContext);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_DESTROY, VisitToTimedPullerService.class, "destroy");
    }

    AlarmManagerCompat getAlarmManagerCompat(AlarmManager alarmManager) {
        return new AlarmManagerCompat(alarmManager);
    }

    ConfigProvider getConfigProvider() {
        return ConfigProvider.INSTANCE;
    }

    DataCollectionManager getDataCollectionManager(PersonalizedPlacesManager personalizedPlacesManager,
                                                   LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker,
                                                   Random random) {
        return new DataCollectionManager(personalizedPlacesManager, locationForPersonalizedPlaceChecker, random);
    }

    DataCollectionVerification getDataCollectionVerification(QuinoaContext quinoaContext) {
        return DataCollectionVerificationBuilder.build(quinoaContext);
    }

    ISourceEventData getGenericItemSource(AppContext appContext, String source) {
        return new GenericEventItemSource(appContext, source);
    }

    LocationForPersonalizedPlaceChecker getLocationForPersonalizedPlaceChecker() {
        return new LocationForPersonalizedPlaceChecker();
    }

    PersonalizedPlacesManager getPersonalizedPlacesManager(QuinoaContext quinoaContext) {
        return new PersonalizedPlacesManager(quinoaContext);
    }

    Random getRandom() {
        return new Random();
    }

    /**
     * Returns null when the provider has no status result yet; tryToStartSensors treats that null
     * as a failure to start.
     */
    SensorConfigSettings getSensorConfigSettings() {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    SensorPullingController getSensorPullingController(QuinoaContext quinoaContext,
                                                       TimeHelper timeHelper,
                                                       AlarmManagerCompat alarmManagerCompat,
                                                       SensorPullingIntentHelper sensorPullingIntentHelper) {
        return new AlarmSensorPullingController(quinoaContext, alarmManagerCompat, timeHelper,
                sensorPullingIntentHelper);
    }

    SensorPullingIntentHelper getSensorPullingIntentHelper() {
        return new SensorPullingIntentHelper();
    }

    SensorPullingManager getSensorPullingManager(ConfigProvider configProvider,
                                                 SensorPullingController sensorPullingController) {
        return new SensorPullingManager(new BuilderFactory(), configProvider, sensorPullingController);
    }

    TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    VisitIntentMarshaller getVisitIntentMarshaller() {
        return new VisitIntentMarshaller(quinoaContext);
    }

    boolean isLastVisitFake() {
        return isLastVisitFake;
    }

    @Override
    protected void lowMemory() {
        Map<String, String> params = new HashMap<>();
        logLowMemoryEvent(EventTypes.LOW_MEMORY, params);
    }

    /**
     * Logs only while a regular recorder exists, that is while a visit's collection is set up. The
     * app context is built from a placeholder visit and the current config id. The caller's params
     * gain component, max heap bytes and the device memory class in megabytes. Any exception is
     * traced and swallowed, so memory callbacks never throw.
     */
    void logLowMemoryEvent(EventTypes eventType, Map<String, String> params) {
        try {
            if (regularEventDataRecorder != null) {
                QuinoaContext quinoaContext = getQuinoaContext();
                ConfigProvider configProvider = getConfigProvider();
                // Placeholder visit used only to build an app context for the memory event
                Visit visit = new Visit(-1L, 0.0, 0.0,
                        0.0F, 0L, 0L,
                        0L, "", "", null);
                AppContext appContext = buildAppContext(quinoaContext, getUserDataManager(quinoaContext),
                        configProvider.getConfigId(), visit);

                params.put("component", "VisitToTimedPullerService");
                params.put("max_memory", String.valueOf(Runtime.getRuntime().maxMemory()));
                params.put("memory_class", String.valueOf(((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()));

                ISourceEventData genericItemSource = getGenericItemSource(appContext, "VisitToTimedPullerService");
                regularEventDataRecorder.onEventOccured(genericItemSource, new GenericEventData(new Date(), eventType, params));
            }
        } catch (Exception ex) {
            tracer.traceError(ex);
        }
    }

    void setLastVisitFake(boolean lastVisitFake) {
        isLastVisitFake = lastVisitFake;
    }

    @Override
    protected void startCommand(Intent intent, int flags, int startId) {
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_START, VisitToTimedPullerService.class, "startCommand");
        // May be null, for example on stop intents that carry only the sensors to stop.
        Visit visit = getVisitIntentMarshaller().extract(intent);

        if (visit != null) {
            isLastVisitFake = visit.getVisitType() == VisitType.FAKE;
        }

        if (sensorPullingIntentHelper.isStopPullingIntent(intent)) {
            Set<SensorComponentTypes> sensorsToStop = sensorPullingIntentHelper.getSensorsToStopFromIntent(intent);
            tracer.trace("Received STOP_SENSOR_PULLING action for sensors: " + sensorsToStop);

            sensorPullingManager.stopSensors(quinoaContext, sensorsToStop);

            // Other sensors may still be running after this stop; the service stays alive until a
            // stop intent leaves nothing in progress.
            if (!sensorPullingManager.isInProgress()) {
                tracer.trace("Sensor pulling is over. Triggering event annotation...");
                // Only for fake visits is annotation triggered at once and a notification shown,
                // before the recorders are closed.
                if (isLastVisitFake) {
                    createPeriodicServiceScheduler(quinoaContext).triggerInstantVisitAnnotating(true);
                    getDataCollectionVerification(quinoaContext).showNotification(
                            "Annotating visit...", true);
                }
                cleanup(quinoaContext);
                stopSelf();
            }
        } else {
            // Only a stop intent may arrive without a visit; any other intent without one ends the
            // service.
            if (visit == null) {
                tracer.traceError(new RuntimeException("Received null visit"));
                stopSelf();
                return;
            }
            // A new visit replaces the running one: cleanup stops its pulling and closes its
            // recorders before tryToStartSensors builds new ones.
            if (sensorPullingManager.isInProgress()) {
                tracer.trace("Another visit sensor pulling is in progress. Stopping...");
                cleanup(quinoaContext);
                GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, VisitToTimedPullerService.class,
                        "startCommand", "in progress already");
            }
            DataCollectionManager dataCollectionManager = getDataCollectionManager(getPersonalizedPlacesManager(quinoaContext),
                    getLocationForPersonalizedPlaceChecker(),
                    getRandom());
            // Yields COLLECT, SKIP_ON_DEPARTURE or another skip status, each handled in
            // tryToStartSensors.
            DataCollectionStatus dataCollectionStatus = dataCollectionManager.shouldCollectData(visit, DataCollectionConfigType.VISIT_SENSOR_DATA);
            boolean startSensors = tryToStartSensors(quinoaContext, visit, dataCollectionStatus);
            // For fake visits tracing is switched on and a notification reports whether sensors
            // started.
            if (isLastVisitFake) {
                Tracer.setEnabled(true);
                getDataCollectionVerification(quinoaContext).showNotification(
                        startSensors ? "Pulling sensors..." : "Failed to start sensors",
                        startSensors);
            }
            if (startSensors) {
                GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, VisitToTimedPullerService.class,
                        "startCommand", "sensors started");
            } else {
                tracer.traceError(new RuntimeException("Failed to start sensors. Stopping service..."));
                stopSelf();
            }
        }
    }

    @Override
    protected void trimMemory(int level) {
        // The trim level passed by the system is recorded as memory_level alongside the fields
        // logLowMemoryEvent adds.
        Map<String, String> params = new HashMap<>();
        params.put("memory_level", String.valueOf(level));
        logLowMemoryEvent(EventTypes.TRIM_MEMORY, params);
    }

    /**
     * Returns true only when config settings and an app context are available and the status is
     * COLLECT. Recorders are built before the status check because skip events are also written to
     * the regular recorder. For example, SKIP_ON_DEPARTURE builds recorders, writes one
     * skip-departure event and returns false.
     */
    boolean tryToStartSensors(QuinoaContext quinoaContext, Visit visit, DataCollectionStatus dataCollectionStatus) {
        tracer.trace("Starting Sensor Pulling");

        SensorConfigSettings sensorConfigSettings = getSensorConfigSettings();
        // Fails before any recorder is built, so nothing needs closing on this path.
        if (sensorConfigSettings == null) {
            tracer.traceError(new RuntimeException("Failed to load config settings"));
            return false;
        }
        AppContext appContext = buildAppContext(quinoaContext, getUserDataManager(quinoaContext),
                sensorConfigSettings.getConfigId(), visit);

        if (appContext == null) {
            tracer.traceError(new RuntimeException("Failed to build AppContext"));
            return false;
        }

        buildEventRecorders(quinoaContext, visit);

        ISourceEventData eventItemSource = getGenericItemSource(appContext, "VisitDetector");

        if (dataCollectionStatus == DataCollectionStatus.COLLECT) {
            sensorPullingManager.startSensors(quinoaContext, appContext, sensorConfigSettings,
                    regularEventDataRecorder, highFrequencyEventDataRecorder,
                    visit.getVisitType().equals(VisitType.FAKE));
            return true;
        } else if (dataCollectionStatus == DataCollectionStatus.SKIP_ON_DEPARTURE) {
            recordSkipDepartureDataCollectionEvent(eventItemSource);
        } else {
            recordSkipDataCollectionEvent(eventItemSource, dataCollectionStatus);
        }

        tracer.trace("Skip visit sensor data collection with status: " + dataCollectionStatus);
        return false;
    }
}
