package com.talvato.android.quinoa.lib.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSection;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.components.installedapps.InstalledAppsEventBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import standin.StandInServer;

/**
 * Sensor pulling after a visit, from Android O on: the detector's arrival starts the sensors of
 * the config, which write into the visit's files until the pull interval is over.
 */
@RunWith(RobolectricTestRunner.class)
public class PostVisitSensorsTest {

    /**
     * An hour back, so T0 and T0 + 60 s are both times in the past.
     */
    private static final long T0 = System.currentTimeMillis() - 3_600_000L;

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(time);
        return location;
    }

    private static Map<String, Object> setting(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * The lines of the files in one event folder of the SDK, once they hold all the given texts.
     */
    private static String awaitLines(Context context, String folder, String... texts) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            StringBuilder lines = new StringBuilder();
            // A missing folder gives null and is read as empty.
            File[] files = new File(context.getFilesDir(), "sense360/" + folder).listFiles();
            for (File file : files != null ? files : new File[0]) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    lines.append(line).append('\n');
                }
            }
            boolean all = true;
            for (String text : texts) {
                all &= lines.indexOf(text) >= 0;
            }
            // On timeout the lines read so far are returned, so assertContains can show which text
            // is missing.
            if (all || System.currentTimeMillis() > end) {
                return lines.toString();
            }
            Thread.sleep(100);
        }
    }

    private static void assertContains(String lines, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in\n" + lines, lines.contains(text));
        }
    }

    @Test
    public void anArrivalPullsTheConfiguredSensorsUntilThePullIntervalIsOver() throws Exception {
        StandInServer server = StandInServer.start(0);
        Application app;
        try {
            // Intervals are in ms. The accelerometer runs every 20 and proximity and activity
            // every 1000. SENSOR_PULL_INTERVAL of 60000 is the 60 s that the idleFor steps below
            // split as 59 + 1.
            app = QuinoaHost.startWithConfig(server, "{\"ACCELEROMETER\": {\"interval\": 20}, "
                    + "\"PROXIMITY\": {\"interval\": 1000}, \"ACTIVITY\": {\"interval\": 1000}, "
                    + "\"INSTALLED_APPS\": {\"level\": \"NORMAL\"}}",
                    "{\"SENSOR_PULL_INTERVAL\": {\"interval\": 60000}}", "{}");
        } finally {
            // Cleared in finally so later tests in the same JVM do not use the endpoint, even when
            // startup throws.
            System.clearProperty("quinoa.configurationEndpoint");
            server.stop();
        }
        // Granted before the arrival, which starts the activity sensor.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Robolectric's SensorManager has no sensors until they are added, and a sensor that is
        // absent cannot be registered.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(proximity);
        // Lets scheduled alarms fire as the looper clock advances, which ends the pulling after 60
        // s.
        ShadowAlarmManager.setAutoSchedule(true);

        VisitDetector detector = VisitDetectorBuilder.build(new QuinoaContext(app));
        // The two fixes are 60 s apart and about 38 m apart (0.0003° of latitude ≈ 33 m, 0.0002°
        // of longitude ≈ 18 m at this latitude). They make an arrival.
        detector.processLocation(fix(34.0500, -118.2500, T0), DetectType.LOCATION);
        detector.processLocation(fix(34.0503, -118.2502, T0 + 60_000), DetectType.LOCATION);

        // One listener each for the accelerometer and proximity. Activity does not register with
        // the SensorManager.
        assertEquals(2, shadowOf(sensorManager).getListeners().size());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1f, 2f, 9.5f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{3f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), proximity);
        ActivityRecognitionClient.reportResult(app, new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.WALKING, 80)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // At 59 s of the 60 s interval the sensors must still be listening.
        assertEquals(2, shadowOf(sensorManager).getListeners().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long end = System.currentTimeMillis() + 10_000;
        // The listeners are removed at 60 s, possibly off the test thread, so this polls.
        while (!shadowOf(sensorManager).getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        // the visit's files, closed: proximity, activity and installed apps as JSON, the
        // accelerometer as CSV
        assertContains(awaitLines(app, "event", "{\"event_type\":5,", "{\"event_type\":2,", "{\"event_type\":9,"),
                "\"distance\":3.0", "\"mp_name\":\"walk\",", "\"packagename\":\"com.evlalor.mylightningtracker\"");
        // The values 1, 2 and 9.5 sent above appear in order in the CSV line.
        assertContains(awaitLines(app, "high_frequency_event", "1,"), "1,1.0,2.0,9.5,");
    }

    @Test
    public void installedAppsAreListedAtMostOnceInSevenDays() {
        QuinoaContext quinoaContext = new QuinoaContext(QuinoaHost.setUp());
        SensorConfigSection section = new SensorConfigSection(SensorComponentTypes.INSTALLED_APPS, setting("level", "NORMAL"));
        InstalledAppsEventBuilder builder = new InstalledAppsEventBuilder();

        // Starting records the trigger time, so a second build within seven days throws.
        builder.build(section, null, quinoaContext).start(quinoaContext);
        try {
            builder.build(section, null, quinoaContext);
            fail();
        } catch (UnableToBuildEventProducerException expected) {
            // listed less than 7 days ago
        }
        // Back-dated by exactly seven days (604,800,000 ms), and the build succeeds again. The
        // limit therefore includes the seventh day.
        quinoaContext.getDefaultSharedPreferences().edit().putLong("installed_apps_last_trigger_time",
                System.currentTimeMillis() - 7 * 24 * 3_600_000L).apply();
        assertNotNull(builder.build(section, null, quinoaContext));
    }
}
