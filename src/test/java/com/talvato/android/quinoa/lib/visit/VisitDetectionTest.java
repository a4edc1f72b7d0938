package com.talvato.android.quinoa.lib.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.BadAreaIntentService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Visit detection from fixes fed to the device's LocationManager, in Los Angeles.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitDetectionTest {

    /**
     * An hour back, so the fixes at T0 + 60 s and T0 + 120 s all lie in the past.
     */
    private static final long T0 = System.currentTimeMillis() - 3_600_000L;

    private Application app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() {
        app = QuinoaHost.setUp();
        quinoaContext = new QuinoaContext(app);
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
    }

    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs the pending pull job of the class while the device reports the fix.
     */
    private void pull(Class<?> job, final Location fix) throws Exception {
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        QuinoaHost.runJob(QuinoaHost.pendingJobs(job).get(0), new Runnable() {
            @Override
            public void run() {
                shadowOf(locationManager).simulateLocation(fix);
            }
        });
    }

    /**
     * The VISIT event lines of the event files: a visit file, or the general one when the visit's
     * sensor data is skipped.
     */
    private String visitEventLines() throws Exception {
        StringBuilder lines = new StringBuilder();
        File[] files = new File(app.getFilesDir(), "sense360/event").listFiles();
        for (File file : files != null ? files : new File[0]) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("{\"event_type\":14,")) {
                    lines.append(line).append('\n');
                }
            }
        }
        return lines.toString();
    }

    @Test
    public void fixesMakeAnArrivalAndAfterMovingADeparture() throws Exception {
        // Robolectric keeps the SDK's database helper, and its rows, from earlier tests
        new VisitEventsManager(app).removeAllVisitEvents();
        // the SdkStart job starts the detector: a periodic stationary pull and one immediate pull
        QuinoaHost.runJob(QuinoaHost.pendingJobs(com.talvato.android.quinoa.lib.SdkStartJobService.class).get(0), null);
        // The travel pull and the visit pull get fixes 60 s and about 38 m apart, which makes one
        // arrival.
        pull(TravelLocationPullJobService.class, fix(34.0500, -118.2500, 20, T0));
        pull(VisitLocationPullJobService.class, fix(34.0503, -118.2502, 20, T0 + 60_000));

        List<VisitEvent> rows = new VisitEventsManager(app).getAllVisitEvents();
        assertEquals(1, rows.size());
        assertEquals("Arrival", rows.get(0).getDetails().getType());

        // This fix is 0.01° of latitude north, about 1.1 km, which is far enough for a departure.
        pull(VisitLocationPullJobService.class, fix(34.0600, -118.2500, 20, T0 + 120_000));

        rows = new VisitEventsManager(app).getAllVisitEvents();
        assertEquals(2, rows.size());
        assertEquals("Departure", rows.get(1).getDetails().getType());
        // After the departure the visit pulls end, and exactly one travel pull is left pending.
        assertTrue(QuinoaHost.pendingJobs(VisitLocationPullJobService.class).isEmpty());
        assertEquals(1, QuinoaHost.pendingJobs(TravelLocationPullJobService.class).size());

        // The event files can be written after the database rows, so this polls for both lines.
        long end = System.currentTimeMillis() + 10_000;
        String lines = visitEventLines();
        while (!(lines.contains("\"type\":\"Arrival\"") && lines.contains("\"type\":\"Departure\""))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            lines = visitEventLines();
        }
        assertTrue(lines, lines.contains("\"type\":\"Arrival\"") && lines.contains("\"type\":\"Departure\""));
    }

    @Test
    public void badFixesAreRefusedAndABadAreaStopsTheSdkForTheShutoffDays() throws Exception {
        Sense360Internal.storeContextStaticallyForTesting(app);
        VisitDetector detector = VisitDetectorBuilder.build(quinoaContext);
        VisitDetectorConfigurator store = new VisitDetectorConfigurator(quinoaContext, new Gson());

        // An accuracy of 500 m is refused and leaves no history.
        detector.processLocation(fix(34.05, -118.25, 500, T0), DetectType.LOCATION);
        assertTrue(store.getLocationHistory().isEmpty());

        // A fix outside the United States is kept out of the history. It marks the user as outside
        // and starts BadAreaIntentService.
        detector.processLocation(fix(48.85, 2.35, 20, T0 + 60_000), DetectType.LOCATION);
        assertTrue(store.getLocationHistory().isEmpty());
        assertFalse(new UserDataManager(quinoaContext).getIsInUnitedStates());
        Intent badArea = shadowOf(app).getNextStartedService();
        assertEquals(BadAreaIntentService.class.getName(), badArea.getComponent().getClassName());

        SdkManager sdkManager = new SdkManager(quinoaContext);
        Robolectric.buildService(BadAreaIntentService.class, badArea).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10_000;
        // The service stops the SDK off the test thread, so this polls.
        while (sdkManager.isSdkStarted() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(sdkManager.isSdkStarted());
        assertEquals(SdkStartResultCodes.RESULT_BAD_AREA_STOP_ONE_WEEK, Sense360.start(app, false));

        // A stop back-dated by exactly seven days no longer blocks the start.
        quinoaContext.getMultiProcessSharedPreferences("QuinoaSdk").edit()
                .putLong("bad_area_sdk_stop", System.currentTimeMillis() - 7 * 24 * 3_600_000L).apply();
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
    }
}
