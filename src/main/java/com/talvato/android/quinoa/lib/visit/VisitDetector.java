package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.talvato.android.quinoa.lib.BadAreaIntentService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.PrivacyUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.obfuscation.ObfuscatedLocation;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.Deque;

/**
 * Detects visits from the locations its location strategy pulls. The device is either stationary
 * (at a place, or not yet known to be anywhere) or moving. While stationary at an arrival, a fix
 * farther than the moving threshold from it is a departure; while moving, two fixes in a row
 * closer than the stopped-moving threshold are an arrival. Each visit is recorded and handed to
 * the notifier, and the strategy pulls at the interval of the new stage.
 *
 * Every detector built for the same context shares its settings and state through the
 * "visit_store" preferences (VisitDetectorConfigurator), so a detector built in a job sees what
 * one built at start saved.
 */
public class VisitDetector {

    public static final String TAG = "VisitDetector";

    public static final long DEFAULT_INTERVAL_STATIONARY = TimeConstants.MINUTE.numMs(15);
    public static final long DEFAULT_INTERVAL_MOVING = TimeConstants.MINUTE.numMs(3);
    public static final long DEFAULT_LOC_REQUEST_EXPIRATION_MS = TimeConstants.SECOND.numMs(30);
    public static final long DEFAULT_LOC_REQUEST_INTERVAL_MS = TimeConstants.SECOND.numMs(5);
    public static final long DEFAULT_NO_LOCATION_RESET_TIME_MS = TimeConstants.HOUR.numMs(1);
    public static final long DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS = TimeConstants.SECOND.numMs(30);

    /**
     * The same values VisitDetectorController uses when no config section is given.
     */
    static final long DEFAULT_MOVING_THRESHOLD_M = 500;
    static final long DEFAULT_STOPPED_MOVING_THRESHOLD_M = 200;
    static final long DEFAULT_MAX_ACCURACY_TRAVEL_M = 200;
    static final long DEFAULT_MAX_ACCURACY_STATIONARY_M = 200;
    static final long DEFAULT_MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M = 3000;

    static final String STAGE_STATIONARY = "stationary";
    static final String STAGE_MOVING = "moving";

    /**
     * The history holds the previous accepted fix and the current one.
     */
    private static final int MAX_LOCATION_HISTORY = 2;

    /**
     * Detectors of one process may get fixes at the same time (a job and an alarm); their state
     * lives in the same preferences, so one fix is handled at a time.
     */
    private static final Object LOCK = new Object();

    private static final Tracer TRACER = new Tracer(TAG);

    private final IVisitLocationStrategy visitLocationStrategy;
    private final QuinoaContext quinoaContext;
    private final VisitDetectorConfigurator visitDetectorConfigurator;
    private final GeneralEventLogger generalEventLogger;
    private final TimeHelper timeHelper;
    private final VisitRecorder visitRecorder;
    private final VisitLocationValidator[] visitLocationValidators;
    private final BadAreaLocationValidator badAreaLocationValidator;
    private final IVisitNotifier visitNotifier;

    public VisitDetector(IVisitLocationStrategy visitLocationStrategy,
                         QuinoaContext quinoaContext,
                         VisitDetectorConfigurator visitDetectorConfigurator,
                         GeneralEventLogger generalEventLogger,
                         TimeHelper timeHelper,
                         VisitRecorder visitRecorder,
                         BadAreaLocationValidator badAreaLocationValidator,
                         IVisitNotifier visitNotifier) {
        this.visitLocationStrategy = visitLocationStrategy;
        this.quinoaContext = quinoaContext;
        this.visitDetectorConfigurator = visitDetectorConfigurator;
        this.generalEventLogger = generalEventLogger;
        this.timeHelper = timeHelper;
        this.visitRecorder = visitRecorder;
        this.badAreaLocationValidator = badAreaLocationValidator;
        this.visitNotifier = visitNotifier;
        // The area is checked first: a location outside the valid regions stops the SDK whatever
        // its accuracy.
        this.visitLocationValidators = new VisitLocationValidator[]{
                badAreaLocationValidator,
                new BadAccuracyLocationValidator()
        };
    }

    /**
     * Starts pulling at the interval of the current stage, and takes one fix right away so that
     * detection does not wait a whole interval.
     */
    public void start() {
        visitDetectorConfigurator.saveConfigId(ConfigProvider.INSTANCE.getConfigId());
        boolean travelling = isTravelling();
        logDebug("start");
        visitLocationStrategy.restartPeriodicUpdates(buildPeriodicRequest(travelling, DetectType.LOCATION));
        requestSingleLocationUpdate();
    }

    /**
     * Pulls again at the intervals now configured, in the current stage.
     */
    public void restartLocationUpdates() {
        logDebug("restartLocationUpdates");
        visitLocationStrategy.restartPeriodicUpdates(buildPeriodicRequest(isTravelling(), DetectType.LOCATION));
    }

    /**
     * Asks the strategy for one fix now, as accurate as the current stage accepts.
     */
    public void requestSingleLocationUpdate() {
        boolean travelling = isTravelling();
        visitLocationStrategy.requestSingleImmediateUpdate(0,
                travelling ? getMaxAccuracyTravelM() : getMaxAccuracyStationaryM(),
                DetectType.LOCATION,
                travelling ? VisitType.ARRIVAL : VisitType.DEPARTURE);
    }

    /**
     * Stops pulling locations and the post-visit data collection of this detector's notifier. The
     * stage, the last arrival and the history stay saved for the next start.
     */
    public void stop() {
        logDebug("stop");
        visitLocationStrategy.cancelAllPendingUpdates();
        visitNotifier.stop();
    }

    /**
     * Records a visit that did not come from this detector's fixes (e.g. a verification visit)
     * and hands it to the notifier with the request.
     */
    public void notify(NotifyVisitRequest notifyVisitRequest) {
        visitRecorder.recordVisit(notifyVisitRequest.getVisit());
        visitNotifier.notify(notifyVisitRequest);
    }

    public boolean isTravelling() {
        return STAGE_MOVING.equals(visitDetectorConfigurator.getCurrentStage());
    }

    LocationWrapper getLastArrivalLocation() {
        return visitDetectorConfigurator.getLastArrival();
    }

    /**
     * Handles one pulled fix. A null fix (none came before the pull expired) changes nothing. The
     * validators may refuse the fix; a fix outside the valid regions also stops the SDK through
     * BadAreaIntentService. Fixes closer in time to the previous one than the minimum update
     * interval are ignored, and a previous fix older than the no-location reset time is
     * forgotten.
     */
    void processLocation(Location location, DetectType detectType) {
        synchronized (LOCK) {
            if (location == null) {
                logDebug("no location");
                return;
            }
            new UserDataManager(quinoaContext).updateIsInUnitedStateFromLocation(location, badAreaLocationValidator);

            VisitLocationStatus status = validate(location);
            if (status == VisitLocationStatus.BAD_AREA) {
                logDebug("location outside the valid regions");
                quinoaContext.startService(quinoaContext.createIntent(BadAreaIntentService.class));
                return;
            }
            if (status == VisitLocationStatus.BAD_ACCURACY) {
                logDebug("location accuracy " + location.getAccuracy() + " m refused");
                return;
            }
            logLocation(location);

            LocationWrapper fix = new LocationWrapper(location);
            if (fix.getTimestamp() == 0) {
                // A fix without a time is taken as of now; its time orders the history and dates
                // the visits.
                fix.timestamp = timeHelper.getCurrentTimeInMills();
            }
            Deque<LocationWrapper> history = visitDetectorConfigurator.getLocationHistory();
            LocationWrapper previous = history.peekLast();
            if (previous != null) {
                long sincePrevious = fix.getTimestamp() - previous.getTimestamp();
                if (sincePrevious > getNoLocationResetTimeMs()) {
                    TRACER.trace("No location for " + sincePrevious + " ms, history reset");
                    history.clear();
                    previous = null;
                } else if (sincePrevious < getMinLocUpdateIntervalMs()) {
                    TRACER.trace("Location " + sincePrevious + " ms after the previous one ignored");
                    return;
                }
            }
            history.addLast(fix);
            while (history.size() > MAX_LOCATION_HISTORY) {
                history.removeFirst();
            }
            visitDetectorConfigurator.saveLocationHistory(history);

            if (isTravelling()) {
                processWhileMoving(fix, previous, detectType);
            } else {
                processWhileStationary(fix, previous, detectType);
            }
        }
    }

    private void processWhileMoving(LocationWrapper fix, LocationWrapper previous, DetectType detectType) {
        if (previous != null && distance(previous, fix) < getStoppedMovingThreshold()) {
            arrive(fix, detectType);
        }
    }

    /**
     * With a last arrival, only leaving it counts. Without one (just started, or the departure was
     * never seen), staying put is an arrival and a long way from the previous fix is moving.
     */
    private void processWhileStationary(LocationWrapper fix, LocationWrapper previous, DetectType detectType) {
        LocationWrapper lastArrival = visitDetectorConfigurator.getLastArrival();
        if (lastArrival != null && lastArrival.isValid()) {
            if (distance(lastArrival, fix) > getMovingThreshold()) {
                depart(lastArrival, fix, detectType);
            }
        } else if (previous != null) {
            float distance = distance(previous, fix);
            if (distance < getStoppedMovingThreshold()) {
                arrive(fix, detectType);
            } else if (distance > getMovingThreshold()) {
                startMoving(fix, detectType);
            }
        }
    }

    private void arrive(LocationWrapper fix, DetectType detectType) {
        Visit visit = visitRecorder.recordArrival(fix, detectType);
        visitDetectorConfigurator.saveLastArrival(fix);
        changeStage(STAGE_STATIONARY, fix);
        VisitLocationRequest visitLocationRequest = buildPeriodicRequest(false, detectType);
        visitLocationStrategy.restartPeriodicUpdates(visitLocationRequest);
        visitNotifier.notify(new NotifyVisitRequest(visit, null, visitLocationRequest));
    }

    private void depart(LocationWrapper lastArrival, LocationWrapper fix, DetectType detectType) {
        Visit visit = visitRecorder.recordDeparture(lastArrival, fix.getTimestamp(), detectType);
        visitDetectorConfigurator.clearLastArrival();
        changeStage(STAGE_MOVING, fix);
        VisitLocationRequest visitLocationRequest = buildPeriodicRequest(true, detectType);
        visitLocationStrategy.restartPeriodicUpdates(visitLocationRequest);
        visitNotifier.notify(new NotifyVisitRequest(visit, null, visitLocationRequest));
    }

    /**
     * Moving away from no known place: nothing to record, only the interval changes.
     */
    private void startMoving(LocationWrapper fix, DetectType detectType) {
        changeStage(STAGE_MOVING, fix);
        visitLocationStrategy.restartPeriodicUpdates(buildPeriodicRequest(true, detectType));
    }

    /**
     * A new stage starts its history with the fix that began it.
     */
    private void changeStage(String stage, LocationWrapper fix) {
        visitDetectorConfigurator.updateStage(stage);
        visitDetectorConfigurator.clearLocationHistory();
        Deque<LocationWrapper> history = visitDetectorConfigurator.getLocationHistory();
        history.addLast(fix);
        visitDetectorConfigurator.saveLocationHistory(history);
        logDebug("stage changed");
    }

    /**
     * While travelling the pulls look for the arrival, while stationary for the departure.
     */
    private VisitLocationRequest buildPeriodicRequest(boolean travelling, DetectType detectType) {
        return new VisitLocationRequest(
                travelling ? getIntervalMoving() : getIntervalStationary(),
                getLocRequestExpirationMs(),
                getLocRequestIntervalMs(),
                detectType,
                travelling ? VisitType.ARRIVAL : VisitType.DEPARTURE);
    }

    private VisitLocationStatus validate(Location location) {
        for (VisitLocationValidator validator : visitLocationValidators) {
            VisitLocationStatus status = validator.validate(location, this);
            if (status != VisitLocationStatus.LOCATION_OK) {
                return status;
            }
        }
        return VisitLocationStatus.LOCATION_OK;
    }

    private static float distance(LocationWrapper from, LocationWrapper to) {
        return from.toLocation().distanceTo(to.toLocation());
    }

    /**
     * Locations are written obfuscated around home, as the logger requires.
     */
    private void logLocation(Location location) {
        ObfuscatedLocation obfuscatedLocation = PrivacyUtil.obfuscateLocation(quinoaContext, location);
        if (obfuscatedLocation.getLocation() != null) {
            generalEventLogger.log(new VisitEventData(new LocationWrapper(obfuscatedLocation.getLocation()),
                    obfuscatedLocation.isObfuscated()), false);
        }
    }

    private void logDebug(String message) {
        TRACER.trace(message + " (" + visitDetectorConfigurator.getCurrentStage() + ")");
        generalEventLogger.log(new VisitEventData(EventTypes.DEBUG, message, visitDetectorConfigurator.getCurrentStage()), false);
    }

    public long getIntervalStationary() {
        return visitDetectorConfigurator.getIntervalStationary(DEFAULT_INTERVAL_STATIONARY);
    }

    public void setIntervalStationary(long intervalStationary) {
        visitDetectorConfigurator.saveIntervalStationary(intervalStationary);
    }

    public long getIntervalMoving() {
        return visitDetectorConfigurator.getIntervalMoving(DEFAULT_INTERVAL_MOVING);
    }

    public void setIntervalMoving(long intervalMoving) {
        visitDetectorConfigurator.saveIntervalMoving(intervalMoving);
    }

    public long getMovingThreshold() {
        return visitDetectorConfigurator.getMovingThreshold(DEFAULT_MOVING_THRESHOLD_M);
    }

    public void setMovingThreshold(long movingThreshold) {
        visitDetectorConfigurator.saveMovingThreshold(movingThreshold);
    }

    public long getStoppedMovingThreshold() {
        return visitDetectorConfigurator.getStoppedMovingThreshold(DEFAULT_STOPPED_MOVING_THRESHOLD_M);
    }

    public void setStoppedMovingThreshold(long stoppedMovingThreshold) {
        visitDetectorConfigurator.saveStoppedMovingThreshold(stoppedMovingThreshold);
    }

    public long getLocRequestExpirationMs() {
        return visitDetectorConfigurator.getLocRequestExpirationMs(DEFAULT_LOC_REQUEST_EXPIRATION_MS);
    }

    public void setLocRequestExpirationMs(long locRequestExpirationMs) {
        visitDetectorConfigurator.saveLocRequestExpirationMs(locRequestExpirationMs);
    }

    public long getLocRequestIntervalMs() {
        return visitDetectorConfigurator.getLocRequestIntervalMs(DEFAULT_LOC_REQUEST_INTERVAL_MS);
    }

    public void setLocRequestIntervalMs(long locRequestIntervalMs) {
        visitDetectorConfigurator.saveLocRequestIntervalMs(locRequestIntervalMs);
    }

    public long getMaxAccuracyTravelM() {
        return visitDetectorConfigurator.getMaxAccuracyTravelM(DEFAULT_MAX_ACCURACY_TRAVEL_M);
    }

    public void setMaxAccuracyTravelM(long maxAccuracyTravelM) {
        visitDetectorConfigurator.saveMaxAccuracyTravelM(maxAccuracyTravelM);
    }

    public long getMaxAccuracyStationaryM() {
        return visitDetectorConfigurator.getMaxAccuracyStationaryM(DEFAULT_MAX_ACCURACY_STATIONARY_M);
    }

    public void setMaxAccuracyStationaryM(long maxAccuracyStationaryM) {
        visitDetectorConfigurator.saveMaxAccuracyStationaryM(maxAccuracyStationaryM);
    }

    public long getMinDepartureRadiusForBadAccuracyM() {
        return visitDetectorConfigurator.getMinDepartureRadiusForBadAccuracyM(DEFAULT_MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M);
    }

    public void setMinDepartureRadiusForBadAccuracyM(long minDepartureRadiusForBadAccuracyM) {
        visitDetectorConfigurator.saveMinDepartureRadiusForBadAccuracyM(minDepartureRadiusForBadAccuracyM);
    }

    public long getNoLocationResetTimeMs() {
        return visitDetectorConfigurator.getNoLocationResetTimeMs(DEFAULT_NO_LOCATION_RESET_TIME_MS);
    }

    public void setNoLocationResetTimeMs(long noLocationResetTimeMs) {
        visitDetectorConfigurator.saveNoLocationResetTimeMs(noLocationResetTimeMs);
    }

    public long getMinLocUpdateIntervalMs() {
        return visitDetectorConfigurator.getMinLocUpdateIntervalMs(DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS);
    }

    public void setMinLocUpdateIntervalMs(long minLocUpdateIntervalMs) {
        visitDetectorConfigurator.saveMinLocUpdateIntervalMs(minLocUpdateIntervalMs);
    }
}
