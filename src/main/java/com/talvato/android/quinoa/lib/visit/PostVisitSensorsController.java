package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * From Android O on: pulls the sensors after a visit into the visit's event files, as
 * VisitToTimedPullerService does before O. The sensor pulling controller's alarm ends the pulling
 * (onAlarm); the finish callbacks are then told, once. While sensors pull, the visit's recorders
 * are also the static ones of VisitToTimedPullerService, so that annotating and uploading leave
 * their files alone.
 */
public class PostVisitSensorsController implements AlarmManager.OnAlarmListener {

    private static final Tracer TRACER = new Tracer(PostVisitSensorsController.class.getSimpleName());

    private final SensorPullingManager sensorPullingManager;
    private final QuinoaContext quinoaContext;
    private final PostVisitRecorderBuilder postVisitRecorderBuilder;
    private final UserDataManager userDataManager;
    private final DataCollectionManager dataCollectionManager;
    /**
     * Guarded by this. Drained by finish, so each callback is told at most once per registration.
     */
    private final List<IRequestVisitLocationsViaJobScheduler> finishCallbacks = new ArrayList<>();
    private IRecordEventItems regularEventDataRecorder;
    private IRecordEventItems highFrequencyEventDataRecorder;

    public PostVisitSensorsController(SensorPullingManager sensorPullingManager,
                                      QuinoaContext quinoaContext,
                                      PostVisitRecorderBuilder postVisitRecorderBuilder,
                                      UserDataManager userDataManager,
                                      DataCollectionManager dataCollectionManager) {
        this.sensorPullingManager = sensorPullingManager;
        this.quinoaContext = quinoaContext;
        this.postVisitRecorderBuilder = postVisitRecorderBuilder;
        this.userDataManager = userDataManager;
        this.dataCollectionManager = dataCollectionManager;
    }

    public synchronized void addFinishCallback(IRequestVisitLocationsViaJobScheduler finishCallback) {
        finishCallbacks.add(finishCallback);
    }

    /**
     * Starts the sensors of the config for the visit, unless its data is not collected; then the
     * skip is written to the visit's file instead. A visit whose pulling cannot start or is
     * skipped is finished at once. A pulling still running for an earlier visit is stopped first.
     */
    public synchronized void start(Visit visit, SensorConfigSettings sensorConfigSettings) {
        TRACER.trace("Starting post visit sensors for " + visit);
        if (sensorPullingManager.isInProgress()) {
            TRACER.trace("Another visit sensor pulling is in progress. Stopping...");
            // Only cleanup, not finish: the callbacks of the stopped visit stay registered and are
            // told when this visit finishes.
            cleanup();
        }
        // Each early exit still calls finish, so registered requesters are not left waiting.
        if (visit == null || sensorConfigSettings == null) {
            TRACER.traceError(new RuntimeException("No visit or no config to pull sensors for"));
            finish();
            return;
        }
        AppContext appContext = AppContext.buildPostVisitAppContext(quinoaContext, userDataManager,
                sensorConfigSettings.getConfigId(), visit);
        if (appContext == null) {
            TRACER.traceError(new RuntimeException("Failed to build AppContext"));
            finish();
            return;
        }

        // Created before the collect decision, because a skip event is also written to these
        // recorders.
        regularEventDataRecorder = postVisitRecorderBuilder.createRecorder(visit);
        highFrequencyEventDataRecorder = postVisitRecorderBuilder.createHighFrequencyEventRecorder(quinoaContext, visit);
        // Shared static slots; cleanup clears them only while they still hold these recorders.
        VisitToTimedPullerService.regularEventDataRecorder = regularEventDataRecorder;
        VisitToTimedPullerService.highFrequencyEventDataRecorder = highFrequencyEventDataRecorder;

        DataCollectionStatus dataCollectionStatus = dataCollectionManager.shouldCollectData(visit, DataCollectionConfigType.VISIT_SENSOR_DATA);
        if (dataCollectionStatus == DataCollectionStatus.COLLECT) {
            // The sensor pulling controller calls onAlarm when the pulling time is over.
            sensorPullingManager.startSensors(quinoaContext, appContext, sensorConfigSettings,
                    regularEventDataRecorder,
                    highFrequencyEventDataRecorder,
                    visit.getVisitType() == VisitType.FAKE);
            // No finish here; onAlarm ends this pulling.
            return;
        }

        ISourceEventData eventItemSource = new GenericEventItemSource(appContext, VisitDetector.TAG);
        // A departure skip has its own event type with no items. Other skips record "reason", e.g.
        // "skip on home".
        if (dataCollectionStatus == DataCollectionStatus.SKIP_ON_DEPARTURE) {
            regularEventDataRecorder.onEventOccured(eventItemSource,
                    new GenericEventData(new Date(), EventTypes.SKIP_DEPARTURE_DATA_COLLECTION));
        } else {
            Map<String, String> recordedItems = new HashMap<>();
            recordedItems.put("reason", dataCollectionStatus.getDescription());
            regularEventDataRecorder.onEventOccured(eventItemSource,
                    new GenericEventData(new Date(), EventTypes.SKIP_DATA_COLLECTION, recordedItems));
        }
        TRACER.trace("Skip visit sensor data collection with status: " + dataCollectionStatus);
        // Closes the recorders just written to and tells the callbacks.
        finish();
    }

    /**
     * The pulling time is over.
     */
    @Override
    public void onAlarm() {
        TRACER.trace("Sensor pulling is over");
        // finish takes the lock itself, since this method is not synchronized.
        finish();
    }

    /**
     * Stops the sensors and closes the visit's files, without telling the finish callbacks.
     */
    public synchronized void stop() {
        TRACER.trace("Stop");
        // Callbacks are kept and are told at the next finish.
        cleanup();
    }

    private synchronized void finish() {
        cleanup();
        // The list is copied and cleared before calling out. A callback that calls
        // addFinishCallback on the same thread therefore cannot break the loop, and it is kept for
        // the next finish.
        List<IRequestVisitLocationsViaJobScheduler> callbacks = new ArrayList<>(finishCallbacks);
        finishCallbacks.clear();
        for (IRequestVisitLocationsViaJobScheduler callback : callbacks) {
            callback.finish();
        }
    }

    /**
     * Closes this controller's recorders; the static ones are cleared only while they are still
     * this controller's, since a later visit may have set its own.
     */
    private void cleanup() {
        // The sensors stop before the files close, so the pulling no longer feeds the recorders
        // being closed.
        sensorPullingManager.stop(quinoaContext);
        if (regularEventDataRecorder != null) {
            regularEventDataRecorder.closeFile();
            // Compared by identity: a later visit may have put its own recorder in the static
            // slot.
            if (VisitToTimedPullerService.regularEventDataRecorder == regularEventDataRecorder) {
                VisitToTimedPullerService.regularEventDataRecorder = null;
            }
            regularEventDataRecorder = null;
        }
        if (highFrequencyEventDataRecorder != null) {
            highFrequencyEventDataRecorder.closeFile();
            if (VisitToTimedPullerService.highFrequencyEventDataRecorder == highFrequencyEventDataRecorder) {
                VisitToTimedPullerService.highFrequencyEventDataRecorder = null;
            }
            highFrequencyEventDataRecorder = null;
        }
    }
}
