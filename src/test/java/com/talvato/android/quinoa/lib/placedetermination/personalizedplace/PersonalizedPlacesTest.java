package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitDetails;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.NotifyVisitRequest;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitEventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import standin.StandInServer;

/**
 * Home and work found from the stored visits, and what they change for later visits: data
 * collection skipped there by the configured percentages, visit locations near home moved to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizedPlacesTest {

    /**
     * Home and work are about 7 km apart.
     */
    private static final double[] HOME = {34.0500, -118.2500};
    private static final double[] WORK = {34.1000, -118.3000};
    private static final long HOUR = 3_600_000L;

    private Application app;
    private QuinoaContext quinoaContext;

    private static float metres(double[] place, PersonalizedPlace found) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0].
        Location.distanceBetween(place[0], place[1], found.getLatitude(), found.getLongitude(), distance);
        return distance[0];
    }

    /**
     * A stay as the visit recorder stores it: a departure row in GMT.
     */
    private static VisitEvent stay(double[] place, long arrival, long departure) {
        // Event type 14 with the departure time as its timestamp; the dates go through
        // VISIT_DATE_FORMAT.
        return new VisitEvent(UUID.randomUUID().toString(), 14, departure, 0,
                new VisitDetails(place[0], place[1], "20.0", "Departure",
                        VisitEventData.VISIT_DATE_FORMAT.format(arrival),
                        VisitEventData.VISIT_DATE_FORMAT.format(departure),
                        UUID.randomUUID().toString(), "location", null, null));
    }

    /**
     * The detector records an arrival at latitude, longitude and hands it on to sensor pulling.
     */
    private Visit arrive(long id, double latitude, double longitude) {
        Visit visit = new Visit(id, latitude, longitude, 20f, System.currentTimeMillis(), 0,
                UUID.randomUUID().toString(), UUID.randomUUID().toString(), DetectType.LOCATION);
        VisitDetectorBuilder.build(quinoaContext).notify(new NotifyVisitRequest(visit, null, null));
        return visit;
    }

    /**
     * The lines of the visit's file, once they hold the text; the visit has one file.
     */
    private String visitFile(Visit visit, String text) throws Exception {
        // Polls every 100 ms for up to 10 s and returns whatever it read last, so on timeout the
        // caller's assert shows the file as it stands.
        long end = System.currentTimeMillis() + 10_000;
        String lines = "";
        while (!lines.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            lines = "";
            File[] files = new File(app.getFilesDir(), "sense360/event").listFiles();
            for (File file : files != null ? files : new File[0]) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Only "vedf_" files that hold the visit's correlation id count, and finding a
                // second one fails the test.
                if (file.getName().startsWith("vedf_") && content.contains(visit.getCorrelationId())) {
                    assertTrue("a second file for the visit", lines.isEmpty());
                    lines = content;
                }
            }
        }
        return lines;
    }

    /**
     * The alarms that end a post-visit sensor pulling.
     */
    private int sensorPullings() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(quinoaContext.getAlarmManager()).getScheduledAlarms()) {
            // Counts only the alarms tagged by the sensor pulling controller.
            count += "JobSchedulerSensorPullingController".equals(alarm.getTag()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theJobFindsHomeAndWorkWhereVisitsThenSkipSensorDataByTheConfiguredPercentages() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            // The finally clears the endpoint and stops the server even when the start fails; the
            // config skips sensor data at home 0 percent and at work 100 percent of the time.
            app = QuinoaHost.startWithConfig(server, "{}", "{}", "{\"VISIT_SENSOR_DATA\": {\"home\": 0, \"work\": 100}}");
        } finally {
            System.clearProperty("quinoa.configurationEndpoint");
            server.stop();
        }
        quinoaContext = new QuinoaContext(app);
        // nights at home, days at work; Robolectric keeps the SDK's database helper, and the rows
        // of earlier tests
        VisitEventsManager visitEvents = new VisitEventsManager(app);
        visitEvents.removeAllVisitEvents();
        // Floors the current time to a whole day in GMT; each stay is then placed relative to that
        // midnight.
        long midnight = System.currentTimeMillis() / (24 * HOUR) * (24 * HOUR);
        for (int day = 1; day <= 3; day++) {
            long dayStart = midnight - day * 24 * HOUR;
            // Each of the three days has a night at home from 22:00 to 07:00 and work from 09:00
            // to 17:00.
            visitEvents.addVisitEvent(stay(HOME, dayStart - 2 * HOUR, dayStart + 7 * HOUR));
            visitEvents.addVisitEvent(stay(WORK, dayStart + 9 * HOUR, dayStart + 17 * HOUR));
        }

        QuinoaHost.runJob(QuinoaHost.pendingJobs(PersonalizedPlacesIdentifierJobService.class).get(0), null);

        PersonalizedPlacesManager places = new PersonalizedPlacesManager(quinoaContext);
        assertTrue(metres(HOME, places.loadHomePlace()) < 1);
        assertTrue(metres(WORK, places.loadWorkPlace()) < 1);
        // 0.001 degrees of latitude is about 111 m, so the arrival matches home and is stored as a
        // skip (event type 16).
        String home = visitFile(arrive(1, HOME[0] + 0.001, HOME[1]), "{\"event_type\":16,");
        assertTrue(home, home.contains("\"reason\":\"skip on home\""));
        // No sensor pulling is scheduled for the skipped home visit.
        assertEquals(0, sensorPullings());
        arrive(2, WORK[0] + 0.001, WORK[1]);
        // The work arrival schedules exactly one pulling.
        assertEquals(1, sensorPullings());
    }

    @Test
    public void aVisitWithin333MetresOfHomeIsRecordedAtHomeAndOneFartherAwayWhereItIs() throws Exception {
        app = QuinoaHost.setUp();
        quinoaContext = new QuinoaContext(app);
        Sense360Internal.storeContextStaticallyForTesting(app);
        new PersonalizedPlacesManager(quinoaContext).saveHomePlace(new PersonalizedPlace(HOME[0], HOME[1], 50));

        // 0.0027 degrees of latitude are 300 m, 0.0033 are 367 m
        String near = visitFile(arrive(1, HOME[0] + 0.0027, HOME[1]), "{\"event_type\":14,");
        assertTrue(near, near.contains("\"latitude\":\"34.05\",") && near.contains("\"obfuscated\":\"true\""));
        String far = visitFile(arrive(2, HOME[0] + 0.0033, HOME[1]), "{\"event_type\":14,");
        assertTrue(far, far.contains("\"latitude\":\"34.0533\",") && far.contains("\"obfuscated\":\"false\""));
    }
}
