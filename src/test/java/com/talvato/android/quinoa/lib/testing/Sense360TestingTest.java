package com.talvato.android.quinoa.lib.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadJobService;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingJobService;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerJobService;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierJobService;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import standin.StandInServer;

/**
 * The testing API (Sense360Testing, Sense360Triggers) run by a host app against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Sense360TestingTest {

    private static final String CONFIG = "{\"config\": {\"id\": 7, \"name\": \"test\", \"settings\": {"
            + "\"COMPONENTS\": {\"PROXIMITY\": {\"interval\": 1000}}, \"GENERAL\": {}, \"DATA_COLLECTION\": {}}},"
            + " \"notification\": {\"id\": \"survey-1\", \"title\": \"Survey\", \"text\": \"Tell us\", \"ticker\": \"Survey\","
            + " \"url\": \"https://survey.example/s\", \"interval\": 3600, \"redirect_handler\": \"browser\"},"
            + " \"is_sdk_active\": true}";

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = QuinoaHost.setUp();
        server = StandInServer.start(0);
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        System.setProperty("quinoa.eventUploadEndpoint", server.url() + "/s3");
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
    }

    @After
    public void tearDown() {
        System.clearProperty("quinoa.configurationEndpoint");
        System.clearProperty("quinoa.eventUploadEndpoint");
        server.stop();
    }

    private void serveConfig() {
        server.quinoa().setConfig(JsonParser.parseString(CONFIG).getAsJsonObject());
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // null when nothing is posted under that id.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The one-shot job of the service, which an instant trigger schedules.
     */
    private static JobInfo instantJob(Class<?> service) {
        // Returns the first one-shot job and skips the periodic jobs the start scheduled; fails
        // the test if there is none.
        for (JobInfo job : QuinoaHost.pendingJobs(service)) {
            if (!job.isPeriodic()) {
                return job;
            }
        }
        throw new AssertionError("no instant job of " + service.getSimpleName());
    }

    private void runJob(Class<?> service) throws Exception {
        QuinoaHost.runJob(instantJob(service), null);
        // Lets work the job posted to the main thread finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onWifi() {
        // The verification needs a connected Wi-Fi network; without one it stops with a dialog, as
        // the next test shows.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void verifyDataCollectionRunsItsChainToTheUpload() throws Exception {
        serveConfig();
        onWifi();
        // Gives the device a proximity sensor for the config's PROXIMITY component.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Sense360Testing.verifyDataCollection(activity, SdkStartResultCodes.RESULT_SUCCESS);
        // Starting the verification turns the international shutoff off.
        assertTrue(new TestManager(new QuinoaContext(app)).isInternationalShutoffDisabled());
        assertEquals("Configuration downloading...", notificationText(DataCollectionVerification.NOTIFICATION_ID));

        runJob(ConfigDownloadJobService.class);
        // The verification's download sends test=2, the survey trigger sends test=1, and a plain
        // download sends no test parameter.
        assertEquals("2", server.quinoa().configRequests().get(0).get("test"));
        assertEquals("Pulling location...", notificationText(DataCollectionVerification.NOTIFICATION_ID));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.05);
        fix.setLongitude(-118.25);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // the fake visit's sensors pull for the verification's 30 s
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ScheduledAlarm pullEnd = shadowOf(alarms).peekNextScheduledAlarm();
        // The pulling ends 30 s from now, within 1 s.
        assertEquals(30_000, pullEnd.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1_000);
        shadowOf(alarms).fireAlarm(pullEnd);
        long end = System.currentTimeMillis() + 20_000;
        // The annotator job is scheduled from another thread after the alarm fires, so this polls
        // for up to 20 s.
        while (QuinoaHost.pendingJobs(VisitAnnotatorJobService.class).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        runJob(VisitAnnotatorJobService.class);
        assertEquals("Uploading events...", notificationText(DataCollectionVerification.NOTIFICATION_ID));
        runJob(EventUploadingJobService.class);
        assertEquals("Events uploaded", notificationText(DataCollectionVerification.NOTIFICATION_ID));

        StringBuilder uploaded = new StringBuilder();
        for (byte[] file : server.quinoa().files().values()) {
            // Every uploaded file is gzip-compressed; they are unpacked and joined before
            // searching.
            uploaded.append(new String(new GZIPInputStream(new ByteArrayInputStream(file)).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(uploaded.toString(), uploaded.toString().contains("\"detect_type\":\"verification\""));
        assertTrue(uploaded.toString().contains("\"type\":\"Fake\""));
    }

    @Test
    public void aFailingConstraintShowsItsDialogAndStopsTheCheck() {
        serveConfig();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // a mobile network, no Wi-Fi access point
        Sense360Testing.verifyDataCollection(activity, SdkStartResultCodes.RESULT_SUCCESS);

        assertEquals("The device is not connected to a Wi-Fi access point.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // When the check stops, no download is tagged with the testing feature.
        for (JobInfo download : QuinoaHost.pendingJobs(ConfigDownloadJobService.class)) {
            assertFalse(download.getExtras().containsKey(Sense360Testing.EXTRA_TESTING_FEATURE));
        }
        assertNull(notificationText(DataCollectionVerification.NOTIFICATION_ID));
    }

    @Test
    public void triggerForegroundServiceStartsATravelWithTheTestRequest() throws Exception {
        Sense360Testing.triggerForegroundService(app);

        Intent depart = shadowOf(app).getNextStartedService();
        assertEquals(TravelAndArrivalForegroundService.DEPART_ACTION, depart.getAction());
        Robolectric.buildService(TravelAndArrivalForegroundService.class, depart)
                .create().startCommand(0, 1);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long end = System.currentTimeMillis() + 10_000;
        // The alarm is set from another thread, so this polls for up to 10 s.
        while (shadowOf(alarms).peekNextScheduledAlarm() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        ScheduledAlarm pull = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(30_000, pull.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1_000);
        Intent pullIntent = shadowOf(pull.operation).getSavedIntent();
        // The test request asks for a location every 1000 ms for 30 s.
        assertEquals(1_000, pullIntent.getLongExtra("locRequestIntervalMs", 0));
        assertEquals(30_000, pullIntent.getLongExtra("locRequestExpirationMs", 0));
    }

    @Test
    public void triggerSurveyNotificationShowsTheSurveyOrTellsOfTheFailedDownload() throws Exception {
        // no config on the server yet
        Sense360Testing.triggerSurveyNotification(app);
        runJob(ConfigDownloadJobService.class);
        assertEquals("1", server.quinoa().configRequests().get(0).get("test"));
        // Messages from the testing triggers are posted under id 889, the same id the places
        // trigger uses below.
        assertEquals("Failed to download config", notificationText(889));

        serveConfig();
        Sense360Testing.triggerSurveyNotification(app);
        runJob(ConfigDownloadJobService.class);
        assertEquals("Survey notification should be shown soon", ShadowToast.getTextOfLatestToast());
        runJob(NotificationAvailabilityCheckerJobService.class);
        assertEquals("Tell us", notificationText(999));
    }

    @Test
    public void triggersStartTheirJobs() throws Exception {
        serveConfig();
        Sense360Triggers.triggerInstantConfigDownload(app);
        runJob(ConfigDownloadJobService.class);
        // A plain trigger's download carries no test parameter.
        assertFalse(server.quinoa().configRequests().get(0).containsKey("test"));
        String config = Sense360Triggers.getConfigString(app);
        assertTrue(config, config.contains("\"PROXIMITY\""));

        Sense360Triggers.triggerInstantEventAnnotating(app);
        // The annotating trigger does not mark its job as testing.
        assertFalse(instantJob(VisitAnnotatorJobService.class).getExtras()
                .containsKey(DataCollectionVerification.EXTRA_TESTING));
        Sense360Triggers.triggerInstantEventUploading(app);
        // The uploading trigger forces its upload.
        assertTrue(instantJob(EventUploadingJobService.class).getExtras()
                .getBoolean(DataCollectionVerification.EXTRA_FORCED));
        Sense360Triggers.triggerInstantHeartbeat(app);
        // instantJob fails the test when no one-shot job exists, so this call is the assertion.
        instantJob(HeartbeatJobService.class);
    }

    @Test
    public void personalizedPlacesTriggerSeedsVisitsAndFindsHomeAndWork() throws Exception {
        Sense360Triggers.triggerInstantPersonalizedPlacesIdentifier(app, 34.0522, -118.2437, 34.0407, -118.2468);
        // The trigger stores six visits from the two coordinate pairs.
        assertEquals(6, new VisitEventsManager(app).getRealVisitEvents().size());

        runJob(PersonalizedPlacesIdentifierJobService.class);
        String found = notificationText(889);
        assertTrue(found, found.startsWith("Home: 34.0522, -118.2437") && found.contains("Work: 34.0407, -118.2468"));
    }
}
