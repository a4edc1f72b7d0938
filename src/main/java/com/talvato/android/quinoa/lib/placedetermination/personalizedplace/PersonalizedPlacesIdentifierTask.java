package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.location.Location;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitDetails;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.testing.PersonalizedPlacesIdentificationVerification;
import com.talvato.android.quinoa.lib.visit.VisitEventData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One personalized places identification run: home is the place where the user spent the most
 * night-time over the stored real visits, work the other place where they spent the most
 * day-time. Run by PersonalizedPlacesIdentifierGcmService and PersonalizedPlacesIdentifierJobService.
 */
public class PersonalizedPlacesIdentifierTask {

    private static final Tracer TRACER = new Tracer(PersonalizedPlacesIdentifierTask.class.getSimpleName());

    /**
     * Visits older than this many days are not considered, unless HOME_DETERMINATION.lookBackDays
     * says otherwise.
     */
    static final int DEFAULT_LOOK_BACK_DAYS = 30;
    /**
     * Hours of the visit's local day, start inclusive and end exclusive.
     */
    static final int NIGHT_START_HOUR = 0;
    /**
     * Night covers 00:00 to 06:00 and day covers 09:00 to 17:00, local time. Example: a stay from
     * 22:00 to 07:30 counts 6 h of night and no day.
     */
    static final int NIGHT_END_HOUR = 6;
    static final int DAY_START_HOUR = 9;
    static final int DAY_END_HOUR = 17;
    /**
     * Visits whose positions lie this close to a place's centre count as visits of that place.
     */
    static final float SAME_PLACE_DISTANCE_M = 200;
    /**
     * A place needs this many night-time (or day-time) visits to be taken as home (or work).
     */
    static final int MIN_VISITS = 2;
    /**
     * How far a verification run accepts an identified place from the one it seeded.
     */
    static final long VERIFICATION_DISTANCE_M = 333;

    private final VisitEventsManager visitEventsManager;
    private final PersonalizedPlacesManager personalizedPlacesManager;
    private final LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker;
    private final ScheduledServiceManager scheduledServiceManager;

    PersonalizedPlacesIdentifierTask(VisitEventsManager visitEventsManager,
                                     PersonalizedPlacesManager personalizedPlacesManager,
                                     LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker,
                                     ScheduledServiceManager scheduledServiceManager) {
        this.visitEventsManager = visitEventsManager;
        this.personalizedPlacesManager = personalizedPlacesManager;
        this.locationForPersonalizedPlaceChecker = locationForPersonalizedPlaceChecker;
        this.scheduledServiceManager = scheduledServiceManager;
    }

    /**
     * A place found replaces the stored one; a place not found leaves the stored one as it is.
     * verification is null for a regular run. Returns false only for a verification run whose
     * places are not where it seeded them.
     */
    boolean doJob(PersonalizedPlacesIdentificationVerification verification) {
        // Visits join candidates in the order they are loaded, so the grouping depends on that
        // order.
        List<PlaceCandidate> candidates = groupByPlace(loadVisitsWithinLookBack());

        // Home is picked first, so a place that leads both night and day becomes home.
        PlaceCandidate home = findBest(candidates, true, null);
        // Excluding home keeps work from being the same candidate.
        PlaceCandidate work = findBest(candidates, false, home);
        TRACER.trace("Identified home: " + home + ", work: " + work);
        // Each place is saved on its own. When only one is found, the other stored place stays.
        if (home != null) {
            personalizedPlacesManager.saveHomePlace(home.toPersonalizedPlace());
        }
        if (work != null) {
            personalizedPlacesManager.saveWorkPlace(work.toPersonalizedPlace());
        }

        // Both times are saved even when nothing is found, under the GCM TAG for runs from either
        // service.
        scheduledServiceManager.saveLastExecutionTime(PersonalizedPlacesIdentifierGcmService.TAG);
        scheduledServiceManager.saveLastSuccessExecutionTime(PersonalizedPlacesIdentifierGcmService.TAG);

        // Verification reads the stored places back, so a place kept from an earlier run can still
        // pass.
        return verification == null || reportVerification(verification);
    }

    private List<VisitEvent> loadVisitsWithinLookBack() {
        int lookBackDays = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.HOME_DETERMINATION, "lookBackDays", DEFAULT_LOOK_BACK_DAYS);
        // Example: with 30 days, a visit from 31 days ago is left out. A visit exactly at the
        // cutoff stays.
        long oldestEventTime = System.currentTimeMillis() - TimeConstants.DAY.numMs(lookBackDays);
        List<VisitEvent> visits = new ArrayList<>();
        for (VisitEvent visitEvent : visitEventsManager.getRealVisitEvents()) {
            if (visitEvent.getEventTime() >= oldestEventTime) {
                visits.add(visitEvent);
            }
        }
        return visits;
    }

    /**
     * Only completed stays with a position count: arrival rows carry no departure yet.
     */
    private List<PlaceCandidate> groupByPlace(List<VisitEvent> visits) {
        // A copy, since the shared format is not safe to use from several threads.
        SimpleDateFormat visitDateFormat = (SimpleDateFormat) VisitEventData.VISIT_DATE_FORMAT.clone();
        List<PlaceCandidate> candidates = new ArrayList<>();
        for (VisitEvent visitEvent : visits) {
            VisitDetails details = visitEvent.getDetails();
            // Visits without a position cannot be placed, so they are skipped.
            if (details == null || details.getLatitude() == null || details.getLongitude() == null) {
                continue;
            }
            // A null or unreadable time gives 0, which the check below drops. A zero-length stay
            // is dropped too.
            long arrival = parseTime(visitDateFormat, details.getArrivalTime());
            long departure = parseTime(visitDateFormat, details.getDepartureTime());
            // An empty arrival or departure is written as a date in year 0, before the epoch.
            if (arrival <= 0 || departure <= arrival) {
                continue;
            }

            // Shifts the stay into local time. Example: an offset of +3600 s moves 23:30 UTC to
            // 00:30, inside the night window.
            long offsetMs = TimeConstants.SECOND.numMs(visitEvent.getSecondsFromGmt());
            long nightMs = overlapWithHours(arrival + offsetMs, departure + offsetMs, NIGHT_START_HOUR, NIGHT_END_HOUR);
            long dayMs = overlapWithHours(arrival + offsetMs, departure + offsetMs, DAY_START_HOUR, DAY_END_HOUR);
            // The centre is read before this visit is added, and it moves as visits join.
            findOrAddCandidate(candidates, details.getLatitude(), details.getLongitude())
                    .addVisit(details.getLatitude(), details.getLongitude(), parseAccuracy(details.getAccuracy()), nightMs, dayMs);
        }
        return candidates;
    }

    private static long parseTime(SimpleDateFormat format, String time) {
        if (time == null) {
            return 0;
        }
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static float parseAccuracy(String accuracy) {
        try {
            // A missing or unreadable accuracy counts as 0 m and adds nothing to the radius.
            return accuracy != null ? Float.parseFloat(accuracy) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * How much of [start, end) falls into the hours [startHour, endHour) of any day; both times are
     * local times as milliseconds since the epoch, so neither is negative.
     */
    static long overlapWithHours(long start, long end, int startHour, int endHour) {
        // Days are fixed 24 h spans of the shifted time. Clock changes are covered only by each
        // visit's own offset.
        long dayMs = TimeConstants.DAY.numMs();
        long overlap = 0;
        // Starts at midnight of start's day and walks day by day. Example: 22:00 to 07:00 the next
        // day gives 0 h for the first day's 00–06 window and 6 h for the second day's.
        for (long dayStart = start - start % dayMs; dayStart < end; dayStart += dayMs) {
            long windowStart = dayStart + TimeConstants.HOUR.numMs(startHour);
            long windowEnd = dayStart + TimeConstants.HOUR.numMs(endHour);
            // Clamped to 0 for days whose window lies outside the stay.
            overlap += Math.max(0, Math.min(end, windowEnd) - Math.max(start, windowStart));
        }
        return overlap;
    }

    private static PlaceCandidate findOrAddCandidate(List<PlaceCandidate> candidates, double latitude, double longitude) {
        for (PlaceCandidate candidate : candidates) {
            // The first candidate within range is taken, not the nearest.
            if (candidate.distanceTo(latitude, longitude) <= SAME_PLACE_DISTANCE_M) {
                return candidate;
            }
        }
        PlaceCandidate candidate = new PlaceCandidate();
        candidates.add(candidate);
        return candidate;
    }

    /**
     * The candidate with the most night-time (home) or day-time (work) among those with enough
     * such visits, other than the excluded one; null when there is none.
     */
    private static PlaceCandidate findBest(List<PlaceCandidate> candidates, boolean night, PlaceCandidate excluded) {
        PlaceCandidate best = null;
        for (PlaceCandidate candidate : candidates) {
            // Excluded is matched by identity.
            if (candidate == excluded || candidate.getVisitCount(night) < MIN_VISITS) {
                continue;
            }
            // Strictly greater, so a tie keeps the candidate found first.
            if (best == null || candidate.getTotalMs(night) > best.getTotalMs(night)) {
                best = candidate;
            }
        }
        return best;
    }

    private boolean reportVerification(PersonalizedPlacesIdentificationVerification verification) {
        PersonalizedPlace home = personalizedPlacesManager.loadHomePlace();
        PersonalizedPlace work = personalizedPlacesManager.loadWorkPlace();
        // Both places must match. A place with no seeded visits always matches.
        boolean identified = isSeededPlace(verification.getHomeLatitude(), verification.getHomeLongitude(), home)
                && isSeededPlace(verification.getWorkLatitude(), verification.getWorkLongitude(), work);
        if (identified) {
            verification.showPersonalizedPlacesInfoNotification(home, work);
        } else {
            verification.showNotification("Failed to identify home and work", false);
        }
        return identified;
    }

    /**
     * A coordinate of exactly 0 means the verification seeded no visits for that place.
     */
    private boolean isSeededPlace(double latitude, double longitude, PersonalizedPlace place) {
        if (latitude == 0 || longitude == 0) {
            return true;
        }
        Location seeded = new Location("");
        seeded.setLatitude(latitude);
        seeded.setLongitude(longitude);
        // Measured from the place's centre; the place's radius plays no part.
        return locationForPersonalizedPlaceChecker.isWithin(seeded, place, VERIFICATION_DISTANCE_M);
    }

    /**
     * The visits of one place: its centre is the mean of their positions.
     */
    private static class PlaceCandidate {
        /**
         * Kept so toPersonalizedPlace can find the farthest visit from the final centre.
         */
        private final List<double[]> positions = new ArrayList<>();
        private double latitudeSum;
        private double longitudeSum;
        /**
         * Starts at 0, so visits without an accuracy never widen the radius.
         */
        private float maxAccuracy;
        private long nightMs;
        private long dayMs;
        private int nightVisits;
        private int dayVisits;

        void addVisit(double latitude, double longitude, float accuracy, long visitNightMs, long visitDayMs) {
            positions.add(new double[]{latitude, longitude});
            latitudeSum += latitude;
            longitudeSum += longitude;
            maxAccuracy = Math.max(maxAccuracy, accuracy);
            nightMs += visitNightMs;
            dayMs += visitDayMs;
            // A visit counts toward a window only if some of its time falls inside it. One visit
            // can count for both night and day.
            nightVisits += visitNightMs > 0 ? 1 : 0;
            dayVisits += visitDayMs > 0 ? 1 : 0;
        }

        double getLatitude() {
            // Never divides by zero: a candidate gets its first visit right after it is created.
            return latitudeSum / positions.size();
        }

        double getLongitude() {
            return longitudeSum / positions.size();
        }

        float distanceTo(double latitude, double longitude) {
            float[] results = new float[1];
            Location.distanceBetween(getLatitude(), getLongitude(), latitude, longitude, results);
            return results[0];
        }

        long getTotalMs(boolean night) {
            return night ? nightMs : dayMs;
        }

        int getVisitCount(boolean night) {
            return night ? nightVisits : dayVisits;
        }

        /**
         * The radius takes in every visit's position and its accuracy.
         */
        PersonalizedPlace toPersonalizedPlace() {
            float radius = 0;
            for (double[] position : positions) {
                radius = Math.max(radius, distanceTo(position[0], position[1]));
            }
            // Example: a farthest visit 120 m from the centre and a largest accuracy of 30 m give
            // a radius of 150 m.
            return new PersonalizedPlace(getLatitude(), getLongitude(), radius + maxAccuracy);
        }

        @Override
        public String toString() {
            return "PlaceCandidate{latitude=" + getLatitude() + ", longitude=" + getLongitude()
                    + ", nightMs=" + nightMs + ", dayMs=" + dayMs + ", nightVisits=" + nightVisits
                    + ", dayVisits=" + dayVisits + '}';
        }
    }
}
