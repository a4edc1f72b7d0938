/*
 * Acts as a testing feature that checks home and work place identification against coordinates the
 * caller supplies. When proceed runs, it clears the stored visit events and writes a short history
 * of alternating fake home and work departure visits at those coordinates. It then asks the
 * periodic service scheduler to run personalized place identification at once, using the same
 * coordinates. The four coordinate fields are shared by the fake-data writer, the visit builder
 * and the trigger. Two notification helpers report messages and identified places under one fixed
 * notification id on the testing channel.
 */
package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.notifications.NotificationHelper;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlace;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitDetails;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.VisitEventData;
import com.talvato.android.quinoa.lib.visit.VisitType;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class PersonalizedPlacesIdentificationVerification extends TestingFeature {

    public static final String EXTRA_HOME_LATITUDE = "extra_home_latitude";
    public static final String EXTRA_HOME_LONGITUDE = "extra_home_longitude";
    public static final String EXTRA_WORK_LATITUDE = "extra_work_latitude";
    public static final String EXTRA_WORK_LONGITUDE = "extra_work_longitude";

    /**
     * Number of loop passes in the fake history. Passes alternate between home (even) and work
     * (odd), so six passes give up to three visits of each kind.
     */
    static final int POPULATION_NUM_DAYS = 6;
    /**
     * UTC hours of the day: a home stay runs from 23:00 to 11:00 the next day, and a work stay
     * from 12:00 to 22:00 on one day.
     */
    static final int HOME_ARRIVAL_HOUR = 23;
    static final int HOME_DEPARTURE_HOUR = 11;
    static final int WORK_ARRIVAL_HOUR = 12;
    static final int WORK_DEPARTURE_HOUR = 22;

    /**
     * Fixed id, so each message posted through showNotification uses the same id as the one before
     * it.
     */
    private static final int NOTIFICATION_ID = 889;

    private final QuinoaContext quinoaContext;

    /**
     * Coordinates as given at construction. In the fake-data writer, a value of exactly 0 in
     * either coordinate of a place marks that place as not set.
     */
    private double homeLatitude;
    private double homeLongitude;
    private double workLatitude;
    private double workLongitude;

    public PersonalizedPlacesIdentificationVerification(QuinoaContext quinoaContext, double homeLatitude, double homeLongitude,
                                                        double workLatitude, double workLongitude, TestingConstraint... constraints) {
        super(constraints);
        this.quinoaContext = quinoaContext;

        this.homeLatitude = homeLatitude;
        this.homeLongitude = homeLongitude;
        this.workLatitude = workLatitude;
        this.workLongitude = workLongitude;
    }

    /**
     * A new scheduler is built on each call; nothing is cached between triggers.
     */
    private static PeriodicServiceScheduler createPeriodicServiceScheduler(final QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    public double getHomeLatitude() {
        return homeLatitude;
    }

    public double getHomeLongitude() {
        return homeLongitude;
    }

    public double getWorkLatitude() {
        return workLatitude;
    }

    public double getWorkLongitude() {
        return workLongitude;
    }

    /**
     * Posts on the testing channel id from Sense360Testing, which creates that channel before
     * starting this feature; silentNotification is passed straight through.
     */
    public void showNotification(String message, boolean silentNotification) {
        NotificationHelper.showNotification(quinoaContext,
                                            NOTIFICATION_ID,
                                            "Home/Work detection verification",
                                            message,
                                            silentNotification,
                                            Sense360Testing.TESTING_NOTIFY_CHANNEL_ID);
    }

    /**
     * Formats both places as "Home: lat, lon, radius; Work: lat, lon, radius;" and posts it with
     * sound. Neither argument may be null, since each is dereferenced directly.
     */
    public void showPersonalizedPlacesInfoNotification(PersonalizedPlace home, PersonalizedPlace work) {
        showNotification("Home: " + home.getLatitude() + ", " + home.getLongitude() + ", " + home.getRadius() + "; "
                       + "Work: " + work.getLatitude() + ", " + work.getLongitude() + ", " + work.getRadius() + ";", false);
    }

    /**
     * Creates VisitEvent object based on last departure time given
     * @param isHome - flag to indicate whether the visit is to home or work
     * @param visitTimeMillis - time of the visit in milliseconds since the epoch (1st January 1970, 00:00:00.000)
     * @param arrivalTime - time of the arrival in UTC format
     * @param departureTime - time of the departure in UTC format
     * @return - generated VisitEvent object
     */
    private VisitEvent generateVisitEvent(final boolean isHome, final long visitTimeMillis,
                                          final String arrivalTime, final String departureTime) {
        // The event id and the correlation id are separate random UUIDs, so each fake visit is
        // distinct even when its times repeat.
        String visitEventId = UUID.randomUUID().toString();
        // Picks the home or the work pair of coordinates from the fields, not from any stored
        // place.
        Double latitude = isHome ? homeLatitude : workLatitude;
        Double longitude = isHome ? homeLongitude : workLongitude;
        // Fixed accuracy of 16, passed as text.
        String accuracy = String.valueOf(16);
        String correlationId = UUID.randomUUID().toString();
        String visitDetectionType = DetectType.LOCATION.description();
        // Every fake visit is marked as a departure detected by location and carries its own
        // arrival and departure strings; the last two fields are empty strings.
        VisitDetails visitDetails = new VisitDetails(latitude, longitude, accuracy,
                                                     VisitType.DEPARTURE.description, arrivalTime, departureTime,
                                                     correlationId, visitDetectionType, "", "");
        // The event time is visitTimeMillis, which the caller sets to the departure moment.
        return new VisitEvent(visitEventId, EventTypes.VISIT.getValue(), visitTimeMillis, 0L, visitDetails);
    }

    /**
     * Populates visit events storage with fake home/work data
     * @param visitEventsManager - VisitEventsManager to work with VisitEventsStorage
     */
    public void populateVisitEventsStorageWithFakeData(final VisitEventsManager visitEventsManager) {
        // Removes all stored visit events first, so the identification that follows sees only this
        // fake history.
        visitEventsManager.removeAllVisitEvents();
        // A place counts as set only if both of its coordinates are non-zero. A place exactly on
        // the equator or the prime meridian is treated as unset and gets no visits.
        boolean homeIsSet = !(homeLatitude == 0 || homeLongitude == 0);
        boolean workIsSet = !(workLatitude == 0 || workLongitude == 0);
        // Works in UTC. It starts seven days back (POPULATION_NUM_DAYS + 1) from now, at the
        // current hour with minutes and seconds zeroed; call that day D.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_MONTH, -(POPULATION_NUM_DAYS + 1));
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // With both places set, the passes give home D 23:00 to D+1 11:00, work D+1 12:00 to
        // 22:00, home D+1 23:00 to D+2 11:00, work D+2, home D+2 23:00 to D+3 11:00, then work
        // D+3. With home unset, only work visits are written, on D+1, D+2 and D+3. With work
        // unset, only the three home visits are written. With neither set, nothing is written.
        for (int day = 0; day < POPULATION_NUM_DAYS; day++) {
            boolean isHome = day % 2 == 0;
            if (isHome && homeIsSet) {
                calendar.set(Calendar.HOUR_OF_DAY, HOME_ARRIVAL_HOUR);
                String arrivalTime = VisitEventData.VISIT_DATE_FORMAT.format(calendar.getTime());
                // Home visits move the calendar to the next day, and work visits reuse that day.
                // If home is unset, each work visit moves the calendar on a day itself.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // The departure hour is set after the day advance, so the departure falls on the
                // next morning, and the event time is that departure.
                calendar.set(Calendar.HOUR_OF_DAY, HOME_DEPARTURE_HOUR);
                String departureTime = VisitEventData.VISIT_DATE_FORMAT.format(calendar.getTime());
                VisitEvent homeVisitEvent = generateVisitEvent(true, calendar.getTimeInMillis(), arrivalTime, departureTime);
                visitEventsManager.addVisitEvent(homeVisitEvent);
            } else if (!isHome && workIsSet) {
                if (!homeIsSet) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, WORK_ARRIVAL_HOUR);
                String arrivalTime = VisitEventData.VISIT_DATE_FORMAT.format(calendar.getTime());
                // Arrival and departure fall on the same day, and the event time read after this
                // line is the 22:00 departure.
                calendar.set(Calendar.HOUR_OF_DAY, WORK_DEPARTURE_HOUR);
                String departureTime = VisitEventData.VISIT_DATE_FORMAT.format(calendar.getTime());
                VisitEvent workVisitEvent = generateVisitEvent(false, calendar.getTimeInMillis(), arrivalTime, departureTime);
                visitEventsManager.addVisitEvent(workVisitEvent);
            }
        }
    }

    /**
     * Passes the same four coordinates used for the fake visits, together with two fixed flags.
     */
    private void triggerInstantPersonalizedPlacesIdentification() {
        createPeriodicServiceScheduler(quinoaContext).triggerInstantPersonalizedPlacesIdentification(false, true,
                                                                                                     homeLatitude, homeLongitude,
                                                                                                     workLatitude, workLongitude);
    }

    /**
     * Order matters: the storage is rewritten first, so the identification triggered next runs
     * over the fake history.
     */
    @Override
    protected void proceed() {
        populateVisitEventsStorageWithFakeData(new VisitEventsManager(quinoaContext.getContext()));
        triggerInstantPersonalizedPlacesIdentification();
    }
}
