/*
 * Builds sensor event producers from configuration, starts them, and hands their types to a
 * SensorPullingController that times when pulling should end. startSensors runs
 * loadSensorProducers, then starts every producer, then passes the interval-to-types map to the
 * controller. stop and stopSensors later halt producers, and the controller is stopped once none
 * remain. The producer list is the shared state: it is rebuilt on each start and shrinks as types
 * are stopped, and isInProgress reports whether it still holds any producer.
 */
package com.talvato.android.quinoa.lib.visit.sensorpulling;

import android.util.SparseArray;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSection;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SensorPullingManager {

    /**
     * Fallback used when the configuration has no value under "interval". It is cast to int
     * because intervals serve as SparseArray keys.
     */
    static final int DEFAULT_SHUTOFF_INTERVAL_MS = (int) TimeConstants.MINUTE.numMs(2);
    /**
     * Replaces the configured interval whenever a start is for data verification.
     */
    static final int DATA_VERIFICATION_SENSOR_PULLING_INTERVAL = (int) TimeConstants.SECOND.numMs(30);

    private static final Tracer TRACER = new Tracer("SensorPullingController");

    /**
     * Live producers in build order. The list may hold several producers of one type, since each
     * section is built separately.
     */
    private final List<IControlComponentSourceEventProducers> sensorEventProducers = new ArrayList<>();

    private SensorPullingController sensorPullingController;
    private ConfigProvider configProvider;
    private BuilderFactory builderFactory;

    public SensorPullingManager(BuilderFactory builderFactory,
                                ConfigProvider configProvider,
                                SensorPullingController sensorPullingController) {
        this.builderFactory = builderFactory;
        this.configProvider = configProvider;
        this.sensorPullingController = sensorPullingController;
    }

    private SparseArray<Set<SensorComponentTypes>> loadSensorProducers(QuinoaContext quinoaContext,
                                                                       AppContext appContext,
                                                                       SensorConfigSettings sensorConfigSettings,
                                                                       IRecordEventItems recordEventItems,
                                                                       IRecordEventItems highFrequencyRecordEventItems,
                                                                       boolean isDataVerification) {
        // Clearing only forgets earlier producers; stopping them is left to stop or stopSensors.
        sensorEventProducers.clear();

        TRACER.trace("Loading components: " + sensorConfigSettings.toString());

        // One interval applies to every section, so the returned array has at most one key.
        // Example: with a configured interval of 60000 and two sections that build, the result is
        // {60000: {typeA, typeB}}.
        int shutoffInterval = isDataVerification
                ? DATA_VERIFICATION_SENSOR_PULLING_INTERVAL
                : configProvider.getGeneralConfigValue(sensorConfigSettings,
                                                    GeneralConfigType.SENSOR_PULL_INTERVAL,
                                                    "interval",
                                                    DEFAULT_SHUTOFF_INTERVAL_MS);

        SparseArray<Set<SensorComponentTypes>> sensorTypesByInterval = new SparseArray<>();
        for (SensorConfigSection sensorConfigSection : sensorConfigSettings.getSensorSections()) {
            try {
                IControlComponentSourceEventProducers eventProducer = builderFactory
                        .createBuilder(sensorConfigSection.getSectionType())
                        .build(sensorConfigSection, appContext, quinoaContext);
                // A null build is turned into the same exception a builder may throw, so it is
                // logged as a warning and that section is skipped. Any other exception is traced
                // and likewise skips only that section.
                if (eventProducer == null) {
                    throw new UnableToBuildEventProducerException("Producer is null");
                }

                // High-frequency types report to their own recorder; all other types report to the
                // regular one.
                if (eventProducer.getType().isHighFrequency()) {
                    eventProducer.addCallback(highFrequencyRecordEventItems);
                } else {
                    eventProducer.addCallback(recordEventItems);
                }

                sensorEventProducers.add(eventProducer);

                // get with a default returns a fresh set when the key is absent, so the put is
                // needed to store it the first time. Later sections add to the stored set.
                Set<SensorComponentTypes> sensorTypes = sensorTypesByInterval.get(shutoffInterval, new HashSet<SensorComponentTypes>());
                sensorTypes.add(eventProducer.getType());
                sensorTypesByInterval.put(shutoffInterval, sensorTypes);

                TRACER.trace("Built:" + eventProducer);
            } catch (UnableToBuildEventProducerException e) {
                TRACER.traceWarning("Unable to build producer for '" + sensorConfigSection.getSectionType() + "': " + e.getMessage());
            } catch (Exception e) {
                TRACER.traceError(e);
            }
        }

        return sensorTypesByInterval;
    }

    private void startSensorProducers(QuinoaContext quinoaContext) {
        for (IControlComponentSourceEventProducers sensorEventProducer : sensorEventProducers) {
            sensorEventProducer.start(quinoaContext);
        }
    }

    /**
     * Returns the field itself, so callers see later changes and can modify the list.
     */
    List<IControlComponentSourceEventProducers> getSensorEventProducers() {
        return sensorEventProducers;
    }

    public boolean isInProgress() {
        // True from a load that built at least one producer until stop or stopSensors empties the
        // list.
        return !sensorEventProducers.isEmpty();
    }

    public void startSensors(QuinoaContext quinoaContext,
                             AppContext appContext,
                             SensorConfigSettings sensorConfigSettings,
                             IRecordEventItems recordEventItems,
                             IRecordEventItems highFrequencyRecordEventItems,
                             boolean isDataVerification) {
        SparseArray<Set<SensorComponentTypes>> sensorTypesByInterval
                = loadSensorProducers(quinoaContext,
                appContext,
                sensorConfigSettings,
                recordEventItems,
                highFrequencyRecordEventItems,
                isDataVerification);
        // Producers start before the controller schedules their shutoff. If nothing was built, the
        // controller still receives an empty array.
        startSensorProducers(quinoaContext);

        sensorPullingController.start(sensorTypesByInterval);

        // Debug
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SensorPullingManager.class, "startSensors");
    }

    public void stop(QuinoaContext quinoaContext) {
        TRACER.trace("Stopping all sensors");

        // The controller is stopped first, then every producer, and then the list is cleared,
        // which makes isInProgress false.
        sensorPullingController.stop();
        for (IControlComponentSourceEventProducers sensorEventProducer : sensorEventProducers) {
            sensorEventProducer.stop(quinoaContext);
        }

        sensorEventProducers.clear();

        // Debug
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SensorPullingManager.class, "stop");
    }

    public void stopSensors(QuinoaContext quinoaContext, Set<SensorComponentTypes> sensorTypes) {
        TRACER.trace("Stopping sensors: " + sensorTypes);

        Iterator<IControlComponentSourceEventProducers> iterator = sensorEventProducers.iterator();
        IControlComponentSourceEventProducers sensorEventProducer;
        // Removal goes through the iterator, because removing from the list inside a for-each
        // would throw ConcurrentModificationException. Every producer whose type is in the set is
        // stopped, including several of one type.
        while (iterator.hasNext()) {
            sensorEventProducer = iterator.next();
            if (sensorTypes.contains(sensorEventProducer.getType())) {
                sensorEventProducer.stop(quinoaContext);
                iterator.remove();
            }
        }

        String state = "running";
        // The controller is stopped only once no producer remains. An empty or non-matching set
        // leaves everything running.
        if (sensorEventProducers.isEmpty()) {
            sensorPullingController.stop();
            state = "stopped";
        }

        // Debug
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SensorPullingManager.class, "stopSensors", state);

    }
}
