/*
 * Starts or reconfigures a VisitDetector from the visit detector section of the sensor config
 * settings, and falls back to built-in defaults when that section is absent. startVisitDetector
 * reads eleven values from the section and aborts with a traced error if any one is missing. It
 * then compares the values with the detector's current ones and applies them all through the
 * setters. Finally it either restarts location updates or calls start. Restart is chosen only when
 * the values came from a real config section and at least one differs; defaults, or unchanged
 * values, lead to start.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import java.util.HashMap;
import java.util.Map;

public class VisitDetectorController {
    private static final Tracer TRACER = new Tracer(VisitDetectorController.class.getSimpleName());
    /**
     * Keys inside the config section map, in camelCase; they are separate from the snake_case
     * preference keys that VisitDetectorConfigurator uses.
     */
    static final String INTERVAL_STATIONARY = "intervalStationary";
    static final String INTERVAL_MOVING = "intervalMoving";
    static final String MOVING_THRESHOLD = "movingThreshold";
    static final String STOPPED_MOVING_THRESHOLD = "stoppedMovingThreshold";
    public static final String LOC_REQUEST_EXPIRATION_MS = "locRequestExpirationMs";
    public static final String LOC_REQUEST_INTERVAL_MS = "locRequestIntervalMs";
    static final String MAX_ACCURACY_TRAVEL_M = "maxAccuracyTravelM";
    static final String MAX_ACCURACY_STATIONARY_M = "maxAccuracyStationaryM";
    static final String MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M = "minDepartureRadiusForBadAccuracyM";
    static final String NO_LOCATION_RESET_TIME_MS = "noLocationResetTimeMs";
    static final String MIN_LOC_UPDATE_INTERVAL_MS = "minLocUpdateIntervalMs";

    /**
     * Target of every read, comparison and setter call in this class; assigned once in the
     * constructor.
     */
    private VisitDetector visitDetector;

    public VisitDetectorController(final VisitDetector visitDetector) {
        this.visitDetector = visitDetector;
    }

    /**
     * Copies the detector's DEFAULT_ constants under the same keys that startVisitDetector reads,
     * so the default path passes every presence check. Each value is widened to double before
     * boxing, so the map holds Double rather than Long values. startVisitDetector relies on
     * getLongValue returning a non-null Long for these Double entries.
     */
    private GeneralConfigSection buildDefaultVisitDetectorSection() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(INTERVAL_STATIONARY, (double)VisitDetector.DEFAULT_INTERVAL_STATIONARY);
        map.put(INTERVAL_MOVING, (double)VisitDetector.DEFAULT_INTERVAL_MOVING);
        map.put(MOVING_THRESHOLD, (double)VisitDetector.DEFAULT_MOVING_THRESHOLD_M);
        map.put(STOPPED_MOVING_THRESHOLD, (double)VisitDetector.DEFAULT_STOPPED_MOVING_THRESHOLD_M);
        map.put(LOC_REQUEST_EXPIRATION_MS, (double)VisitDetector.DEFAULT_LOC_REQUEST_EXPIRATION_MS);
        map.put(LOC_REQUEST_INTERVAL_MS, (double)VisitDetector.DEFAULT_LOC_REQUEST_INTERVAL_MS);
        map.put(MAX_ACCURACY_TRAVEL_M, (double)VisitDetector.DEFAULT_MAX_ACCURACY_TRAVEL_M);
        map.put(MAX_ACCURACY_STATIONARY_M, (double)VisitDetector.DEFAULT_MAX_ACCURACY_STATIONARY_M);
        map.put(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M, (double)VisitDetector.DEFAULT_MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M);
        map.put(NO_LOCATION_RESET_TIME_MS, (double)VisitDetector.DEFAULT_NO_LOCATION_RESET_TIME_MS);
        map.put(MIN_LOC_UPDATE_INTERVAL_MS, (double)VisitDetector.DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS);
        return new GeneralConfigSection(GeneralConfigType.VISIT_DETECTOR, map);
    }

    /**
     * Traces each field whose current detector value differs from the incoming one, then returns
     * true if any of them differs. Example: if the detector has intervalMoving 60000 and the
     * section gives 30000, one trace line "intervalMoving changed from 60000 to 30000" is written
     * and the method returns true. If all eleven match, nothing is traced and it returns false.
     */
    private boolean haveConfigValuesChanged(final long intervalStationary,
                                            final long intervalMoving,
                                            final float movingThreshold,
                                            final float stoppedMovingThreshold,
                                            final long locRequestExpirationMs,
                                            final long locRequestIntervalMs,
                                            final long maxAccuracyTravelM,
                                            final long maxAccuracyStationaryM,
                                            final long minDepartureRadiusForBadAccuracyM,
                                            final long noLocationResetTimeMs,
                                            final long minLocUpdateIntervalMs) {

        if (visitDetector.getIntervalStationary() != intervalStationary) {
            TRACER.trace("intervalStationary changed from "+visitDetector.getIntervalStationary()+" to "+intervalStationary);
        }

        if (visitDetector.getIntervalMoving() != intervalMoving) {
            TRACER.trace("intervalMoving changed from "+visitDetector.getIntervalMoving()+" to "+intervalMoving);
        }

        if (visitDetector.getMovingThreshold() != movingThreshold) {
            TRACER.trace("movingThreshold changed from "+visitDetector.getMovingThreshold()+" to "+movingThreshold);
        }

        if (visitDetector.getStoppedMovingThreshold() != stoppedMovingThreshold) {
            TRACER.trace("stoppedMovingThreshold changed from "+visitDetector.getStoppedMovingThreshold()+" to "+stoppedMovingThreshold);
        }

        if (visitDetector.getLocRequestExpirationMs() != locRequestExpirationMs) {
            TRACER.trace("locRequestExpirationMs changed from "+visitDetector.getLocRequestExpirationMs()+" to "+locRequestExpirationMs);
        }

        if (visitDetector.getLocRequestIntervalMs() != locRequestIntervalMs) {
            TRACER.trace("locRequestIntervalMs changed from "+visitDetector.getLocRequestIntervalMs()+" to "+locRequestIntervalMs);
        }

        if (visitDetector.getMaxAccuracyTravelM() != maxAccuracyTravelM) {
            TRACER.trace("maxAccuracyTravelMs changed from " + visitDetector.getMaxAccuracyTravelM() + " to " + maxAccuracyTravelM);
        }

        if (visitDetector.getMaxAccuracyStationaryM() != maxAccuracyStationaryM) {
            TRACER.trace("maxAccuracyStationaryMs changed from " + visitDetector.getMaxAccuracyStationaryM() + " to " + maxAccuracyStationaryM);
        }

        if (visitDetector.getMinDepartureRadiusForBadAccuracyM() != minDepartureRadiusForBadAccuracyM) {
            TRACER.trace("minDepartureRadiusForBadAccuracyM changed from " + visitDetector.getMinDepartureRadiusForBadAccuracyM() + " to " + minDepartureRadiusForBadAccuracyM);
        }

        if (visitDetector.getNoLocationResetTimeMs() != noLocationResetTimeMs) {
            TRACER.trace("noLocationResetTimeMs changed from " + visitDetector.getNoLocationResetTimeMs() + " to " + noLocationResetTimeMs);
        }

        if (visitDetector.getMinLocUpdateIntervalMs() != minLocUpdateIntervalMs) {
            TRACER.trace("minLocUpdateIntervalMs changed from " + visitDetector.getMinLocUpdateIntervalMs() + " to " + minLocUpdateIntervalMs);
        }

        // The getters are called again here, and the expression stops at the first difference; the
        // traces above have already listed every difference.
        return visitDetector.getIntervalStationary() != intervalStationary
                || visitDetector.getIntervalMoving() != intervalMoving
                || visitDetector.getMovingThreshold() != movingThreshold
                || visitDetector.getStoppedMovingThreshold() != stoppedMovingThreshold
                || visitDetector.getLocRequestExpirationMs() != locRequestExpirationMs
                || visitDetector.getLocRequestIntervalMs() != locRequestIntervalMs
                || visitDetector.getMaxAccuracyTravelM() != maxAccuracyTravelM
                || visitDetector.getMaxAccuracyStationaryM() != maxAccuracyStationaryM
                || visitDetector.getMinDepartureRadiusForBadAccuracyM() != minDepartureRadiusForBadAccuracyM
                || visitDetector.getNoLocationResetTimeMs() != noLocationResetTimeMs
                || visitDetector.getMinLocUpdateIntervalMs() != minLocUpdateIntervalMs;
    }

    /**
     * Sets all eleven values whether or not they changed; the caller then starts or restarts the
     * detector with them.
     */
    private void updateConfigValues(final long intervalStationary,
                                    final long intervalMoving,
                                    final long movingThreshold,
                                    final long stoppedMovingThreshold,
                                    final long locRequestExpirationMs,
                                    final long locRequestIntervalMs,
                                    final long maxAccuracyTravelM,
                                    final long maxAccuracyStationaryM,
                                    final long minDepartureRadiusForBadAccuracyM,
                                    final long noLocationResetTimeMs,
                                    final long minLocUpdateIntervalMs) {

        visitDetector.setIntervalStationary(intervalStationary);
        visitDetector.setIntervalMoving(intervalMoving);
        visitDetector.setMovingThreshold(movingThreshold);
        visitDetector.setStoppedMovingThreshold(stoppedMovingThreshold);
        visitDetector.setLocRequestExpirationMs(locRequestExpirationMs);
        visitDetector.setLocRequestIntervalMs(locRequestIntervalMs);
        visitDetector.setMaxAccuracyTravelM(maxAccuracyTravelM);
        visitDetector.setMaxAccuracyStationaryM(maxAccuracyStationaryM);
        visitDetector.setMinDepartureRadiusForBadAccuracyM(minDepartureRadiusForBadAccuracyM);
        visitDetector.setNoLocationResetTimeMs(noLocationResetTimeMs);
        visitDetector.setMinLocUpdateIntervalMs(minLocUpdateIntervalMs);
    }

    /**
     * A null settings object, or one without a VISIT_DETECTOR entry, both lead to the default
     * section. Sections are looked up by the enum constant's toString value.
     */
    public void startVisitDetector(SensorConfigSettings sensorConfigSettings) {
        GeneralConfigSection configSection = sensorConfigSettings != null
                ? sensorConfigSettings.getGeneralSections().get(GeneralConfigType.VISIT_DETECTOR.toString())
                : null;

        // Remembered so that a start on defaults never takes the restart path, even when the
        // defaults differ from the detector's current values.
        boolean usingDefaultConfigValues = false;
        if (configSection == null) {
            TRACER.trace("Using default config values for Visit Detector");
            configSection = buildDefaultVisitDetectorSection();
            usingDefaultConfigValues = true;
        }

        // Every value must be present. The first missing one is traced as an error, and the method
        // returns before anything is set, so the detector keeps its previous values and is neither
        // started nor restarted. Example: a section with all keys but minLocUpdateIntervalMs reads
        // ten values, then stops at the last check.
        Long intervalStationary = configSection.getLongValue(INTERVAL_STATIONARY);
        if (intervalStationary == null) {
            TRACER.traceError(new RuntimeException("intervalStationary must be present in order to start Visit Detector"));
            return;
        }

        Long intervalMoving = configSection.getLongValue(INTERVAL_MOVING);
        if (intervalMoving == null) {
            TRACER.traceError(new RuntimeException("intervalMoving must be present in order to start Visit Detector"));
            return;
        }

        Long movingThreshold = configSection.getLongValue(MOVING_THRESHOLD);
        if (movingThreshold == null) {
            TRACER.traceError(new RuntimeException("movingThreshold must be present in order to start Visit Detector"));
            return;
        }

        Long stoppedMovingThreshold = configSection.getLongValue(STOPPED_MOVING_THRESHOLD);
        if (stoppedMovingThreshold == null) {
            TRACER.traceError(new RuntimeException("stoppedMovingThreshold must be present in order to start Visit Detector"));
            return;
        }

        Long locRequestExpirationMs = configSection.getLongValue(LOC_REQUEST_EXPIRATION_MS);
        if (locRequestExpirationMs == null) {
            TRACER.traceError(new RuntimeException("locRequestExpirationMs must be present in order to start Visit Detector"));
            return;
        }

        Long locRequestIntervalMs = configSection.getLongValue(LOC_REQUEST_INTERVAL_MS);
        if (locRequestIntervalMs == null) {
            TRACER.traceError(new RuntimeException("locRequestIntervalMs must be present in order to start Visit Detector"));
            return;
        }

        Long maxAccuracyTravelM = configSection.getLongValue(MAX_ACCURACY_TRAVEL_M);
        if (maxAccuracyTravelM == null) {
            TRACER.traceError(new RuntimeException("maxAccuracyTravelM must be present in order to start Visit Detector"));
            return;
        }

        Long maxAccuracyStationaryM = configSection.getLongValue(MAX_ACCURACY_STATIONARY_M);
        if (maxAccuracyStationaryM == null) {
            TRACER.traceError(new RuntimeException("maxAccuracyStationaryM must be present in order to start Visit Detector"));
            return;
        }

        Long minDepartureRadiusForBadAccuracyM = configSection.getLongValue(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M);
        if (minDepartureRadiusForBadAccuracyM == null) {
            TRACER.traceError(new RuntimeException("minDepartureRadiusForBadAccuracyM must be present in order to start Visit Detector"));
            return;
        }

        Long noLocationResetTimeMs = configSection.getLongValue(NO_LOCATION_RESET_TIME_MS);
        if (noLocationResetTimeMs == null) {
            TRACER.traceError(new RuntimeException("noLocationResetTimeMs must be present in order to start Visit Detector"));
            return;
        }

        Long minLocUpdateIntervalMs = configSection.getLongValue(MIN_LOC_UPDATE_INTERVAL_MS);
        if (minLocUpdateIntervalMs == null) {
            TRACER.traceError(new RuntimeException("minLocUpdateIntervalMs must be present in order to start Visit Detector"));
            return;
        }

        // The Long values are unboxed for this call, and movingThreshold and
        // stoppedMovingThreshold are further widened to float to match that method's parameter
        // types.
        boolean updateRequired = haveConfigValuesChanged(intervalStationary, intervalMoving, movingThreshold, stoppedMovingThreshold,
                locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM, maxAccuracyStationaryM,
                minDepartureRadiusForBadAccuracyM, noLocationResetTimeMs, minLocUpdateIntervalMs);

        // Three outcomes: section values that differ lead to set and then restartLocationUpdates;
        // section values equal to the current ones lead to set and then start; defaults always
        // lead to set and then start.
        if (!usingDefaultConfigValues && updateRequired) {
            TRACER.trace("Updating Visit Detector with new configuration values.");
            updateConfigValues(intervalStationary, intervalMoving, movingThreshold, stoppedMovingThreshold,
                    locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM, maxAccuracyStationaryM,
                    minDepartureRadiusForBadAccuracyM, noLocationResetTimeMs, minLocUpdateIntervalMs);
            // Called after updateConfigValues, so location updates restart with the new values
            // already in place.
            visitDetector.restartLocationUpdates();
        } else {
            TRACER.trace("Starting Visit Detector");
            updateConfigValues(intervalStationary, intervalMoving, movingThreshold, stoppedMovingThreshold,
                    locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM, maxAccuracyStationaryM,
                    minDepartureRadiusForBadAccuracyM, noLocationResetTimeMs, minLocUpdateIntervalMs);
            // Also called after the values are set, so the detector starts with exactly the
            // configuration read above.
            visitDetector.start();
        }
    }
}
