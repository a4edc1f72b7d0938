package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.obfuscation.ObfuscatedLocation;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitDetails;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.Map;

/**
 * Makes the visits the detector decides on and records each one: a VISIT event in the visit's
 * event file (the location moved to home when it is near home) and a row in visit_events with the
 * real location, for finding home and work.
 */
class VisitRecorder {

    private static final Tracer TRACER = new Tracer(VisitRecorder.class.getSimpleName());

    private final VisitInfoObfuscator visitInfoObfuscator;
    private final PostVisitRecorderBuilder postVisitRecorderBuilder;
    private final VisitEventsManager visitEventsManager;
    private final EventItemIdGenerator eventItemIdGenerator;
    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;
    private final VisitDetectorConfigurator visitDetectorConfigurator;
    private final UserDataManager userDataManager;

    VisitRecorder(VisitInfoObfuscator visitInfoObfuscator,
                  PostVisitRecorderBuilder postVisitRecorderBuilder,
                  VisitEventsManager visitEventsManager,
                  EventItemIdGenerator eventItemIdGenerator,
                  QuinoaContext quinoaContext,
                  TimeHelper timeHelper,
                  VisitDetectorConfigurator visitDetectorConfigurator,
                  UserDataManager userDataManager) {
        this.visitInfoObfuscator = visitInfoObfuscator;
        this.postVisitRecorderBuilder = postVisitRecorderBuilder;
        this.visitEventsManager = visitEventsManager;
        this.eventItemIdGenerator = eventItemIdGenerator;
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.visitDetectorConfigurator = visitDetectorConfigurator;
        this.userDataManager = userDataManager;
    }

    /**
     * An arrival opens a new pair of visits: it gets a new parent correlation id, which its
     * departure will share.
     */
    Visit recordArrival(LocationWrapper arrival, DetectType detectType) {
        // The departure time is 0 and the location time is the arrival's timestamp. The visit type
        // is not passed here.
        Visit visit = new Visit(visitDetectorConfigurator.getVisitId(),
                arrival.getLatitude(), arrival.getLongitude(), arrival.getAccuracy(),
                arrival.getTimestamp(), 0L, arrival.getTimestamp(),
                eventItemIdGenerator.generate(),
                visitDetectorConfigurator.generateAndSaveParentCorrelationId(),
                detectType);
        recordVisit(visit);
        return visit;
    }

    /**
     * A departure is made at the place of its arrival and carries the arrival time.
     */
    Visit recordDeparture(LocationWrapper lastArrival, long departureTime, DetectType detectType) {
        Visit visit = new Visit(visitDetectorConfigurator.getVisitId(),
                lastArrival.getLatitude(), lastArrival.getLongitude(), lastArrival.getAccuracy(),
                lastArrival.getTimestamp(), departureTime, departureTime,
                eventItemIdGenerator.generate(),
                visitDetectorConfigurator.loadParentCorrelationId(),
                detectType);
        recordVisit(visit);
        return visit;
    }

    void recordVisit(Visit visit) {
        TRACER.trace("Recording " + visit);
        ObfuscatedLocation obfuscatedLocation = visitInfoObfuscator.obfuscateVisitLocation(visit);
        // The flag is saved before writing, so it reflects this visit even when the event is
        // skipped for lack of an app context.
        visitDetectorConfigurator.saveLastVisitObfuscated(obfuscatedLocation.isObfuscated());
        writeVisitEvent(visit, obfuscatedLocation);
        // The row is added even when the event was skipped.
        addVisitEventRow(visit);
    }

    /**
     * The event goes into the visit's own file, where the post-visit sensor events follow it. It is
     * written before this returns: a recorder on another thread could open the visit's file at the
     * same time as the sensor events' recorder, and the two would make two files.
     */
    private void writeVisitEvent(Visit visit, ObfuscatedLocation obfuscatedLocation) {
        AppContext appContext = AppContext.buildPostVisitAppContext(quinoaContext, userDataManager,
                (int) visitDetectorConfigurator.getConfigId(), visit);
        if (appContext == null) {
            TRACER.traceError(new RuntimeException("No app context for visit " + visit.getId()));
            return;
        }
        // This recorder belongs to this visit and is closed right after its one event.
        IRecordEventItems recorder = postVisitRecorderBuilder.createSynchronousRecorder(visit);
        recorder.onEventOccured(new GenericEventItemSource(appContext, VisitDetector.TAG),
                new VisitEventData(withLocation(visit, obfuscatedLocation), obfuscatedLocation.isObfuscated()));
        recorder.closeFile();
    }

    /**
     * The row keeps the real location; its times are written as in the VISIT event.
     */
    private void addVisitEventRow(Visit visit) {
        // The values come from the visit with its real location. Only the arrival and departure
        // strings are used from them.
        Map<String, String> values = new VisitEventData(visit).getValues();
        VisitDetails visitDetails = new VisitDetails(visit.getLatitude(), visit.getLongitude(),
                visit.getAccuracy() != null ? Float.toString(visit.getAccuracy()) : null,
                visit.getVisitType().description,
                values.get(VisitEventData.ARRIVAL),
                values.get(VisitEventData.DEPARTURE),
                visit.getCorrelationId(),
                visit.getDetectType() != null ? visit.getDetectType().description() : null,
                null,
                null);
        // The event time is the departure time, or the arrival time while the visit has no
        // departure. For example, an arrival at 1000 with an empty departure gives 1000.
        long eventTime = visit.getDepartureDate().equals(Visit.EMPTY_DATE)
                ? visit.getArrivalDate().getTime()
                : visit.getDepartureDate().getTime();
        // The row gets an id of its own, apart from the visit's. The GMT offset is the one in
        // force now, not at the visit's time.
        visitEventsManager.addVisitEvent(new VisitEvent(eventItemIdGenerator.generate(),
                EventTypes.VISIT.getValue(), eventTime, timeHelper.getGmtOffsetInSeconds(), visitDetails));
    }

    /**
     * The visit as its event shows it: at the obfuscated location when it was obfuscated.
     */
    private static Visit withLocation(Visit visit, ObfuscatedLocation obfuscatedLocation) {
        Location location = obfuscatedLocation.getLocation();
        if (!obfuscatedLocation.isObfuscated() || location == null) {
            return visit;
        }
        // The copy keeps everything but latitude and longitude. The visit type is set after, since
        // the constructor takes none.
        Visit moved = new Visit(visit.getId(), location.getLatitude(), location.getLongitude(),
                visit.getAccuracy(), visit.getArrivalDate().getTime(), visit.getDepartureDate().getTime(),
                visit.getLocation().getTime(), visit.getCorrelationId(), visit.getParentCorrelationId(),
                visit.getDetectType());
        moved.setVisitType(visit.getVisitType());
        return moved;
    }
}
