package com.talvato.android.quinoa.lib.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.SdkStartJobService;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorJobService;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The travel and arrival foreground service, its notification's actions, the opt-out page, and the
 * foreground-service and charging detector jobs, in a host app that enabled the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private Application app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() throws Exception {
        app = QuinoaHost.setUp();
        quinoaContext = new QuinoaContext(app);
        // The title set here is the one departShowsTheNotificationAndPullsByAlarmUntilDestroyed
        // expects on the notification. The service is enabled before start so that the start
        // already runs with it on.
        Sense360.updateForegroundService(app, new ForegroundServiceConfig(true, true, "Travelling", "Looking for places"));
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
        // Runs the SdkStart job once so the detector and its jobs exist before each test.
        QuinoaHost.runJob(QuinoaHost.pendingJobs(SdkStartJobService.class).get(0), null);
        // Empties the started-service queue, so a later getNextStartedService returns the test's
        // own intent and not one from the start.
        drainStartedServices();
    }

    private void drainStartedServices() {
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty.
        while (shadowOf(app).getNextStartedService() != null) {
            // the SdkStart job's own starts
        }
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper, so work posted to it runs,
     * then sleeps so other threads can progress. The closing assert checks once more, so a timeout
     * fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * The general event lines of the given type.
     */
    private String events(int eventType) throws Exception {
        StringBuilder lines = new StringBuilder();
        // listFiles gives null when the folder does not exist yet; that counts as no lines.
        File[] files = new File(app.getFilesDir(), "sense360/event").listFiles();
        for (File file : files != null ? files : new File[0]) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Matches only lines that begin with the event type. A line whose event_type key
                // is not first is not counted.
                if (line.startsWith("{\"event_type\":" + eventType + ",")) {
                    lines.append(line).append('\n');
                }
            }
        }
        return lines.toString();
    }

    private void travel() {
        // Sets the moving stage straight in the stored state, with no fixes needed.
        new VisitDetectorConfigurator(quinoaContext, new Gson()).updateStage(VisitDetector.STAGE_MOVING);
    }

    /**
     * The depart intent the visit detector sends while travelling, run by the service.
     */
    private ServiceController<TravelAndArrivalForegroundService> depart() throws Exception {
        travel();
        // With the stage moving, restarting location updates sends the depart intent that run
        // expects.
        VisitDetectorBuilder.build(quinoaContext).restartLocationUpdates();
        return run(shadowOf(app).getNextStartedService());
    }

    private ServiceController<TravelAndArrivalForegroundService> run(Intent depart) throws Exception {
        assertEquals(TravelAndArrivalForegroundService.DEPART_ACTION, depart.getAction());
        final ServiceController<TravelAndArrivalForegroundService> service =
                Robolectric.buildService(TravelAndArrivalForegroundService.class, depart).create().startCommand(0, 1);
        // The notification and the pull alarm can appear after startCommand returns, so the test
        // waits for both.
        await(() -> shadowOf(service.get()).getLastForegroundNotification() != null && periodicPullAlarm() != null);
        return service;
    }

    private ShadowAlarmManager.ScheduledAlarm periodicPullAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms set with a listener have no operation and are skipped. The first alarm with
            // the pull action is taken.
            if (alarm.operation != null && VisitLocationByAlarmPuller.ACTION_PERIODIC_PULL.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm sensorPullingAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm set with a listener is taken as the sensor-pulling alarm. Any other
            // listener alarm would be mistaken for it.
            if (alarm.onAlarmListener != null) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void departShowsTheNotificationAndPullsByAlarmUntilDestroyed() throws Exception {
        ServiceController<TravelAndArrivalForegroundService> service = depart();

        assertEquals(TravelAndArrivalForegroundService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(TravelAndArrivalForegroundService.FOREGROUND_NOTIFICATIONS_CHANNEL_ID, notification.getChannelId());
        assertEquals("Travelling", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("More Info", notification.actions[0].title.toString());
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificationManager.getNotificationChannel(TravelAndArrivalForegroundService.FOREGROUND_NOTIFICATIONS_CHANNEL_ID).getImportance());
        assertTrue(service.get().getSharedPreferences().contains("start_time"));
        // While travelling, the periodic pull looks for the next arrival.
        assertEquals(VisitType.ARRIVAL.name(), shadowOf(periodicPullAlarm().operation).getSavedIntent().getStringExtra("extra_visit_type"));

        service.destroy();

        assertNull(periodicPullAlarm());
        // start_time exists only while the service runs; destroy removes it.
        assertFalse(service.get().getSharedPreferences().contains("start_time"));
        assertFalse(events(37).isEmpty());
    }

    @Test
    public void arrivalPullsTheVisitsSensorsThenStops() throws Exception {
        File config = new File(app.getFilesDir(), "sense360/sense-config.json");
        config.getParentFile().mkdirs();
        // A downloaded config with empty sections is written before refreshConfig, so the provider
        // reads it.
        Files.write(config.toPath(), "{\"mSensorConfigSettings\":{\"mConfigId\":7,\"mName\":\"test\",\"mSensorSections\":{},\"mGeneralSections\":{},\"mDataCollectionSections\":{}},\"mStatus\":\"DOWNLOAD_SUCCESS\"}".getBytes(StandardCharsets.UTF_8));
        ConfigProvider.INSTANCE.refreshConfig();
        long now = System.currentTimeMillis();
        // The visit began ten minutes ago (600_000 ms). The event of type 35 is expected to carry
        // its correlation id "corr".
        Visit visit = new Visit(1, 34.05, -118.25, 20f, now - 600_000, 0, "corr", "parent", DetectType.LOCATION);

        VisitDetectorBuilder.build(quinoaContext).notify(new NotifyVisitRequest(visit, null, null));
        Intent arrival = shadowOf(app).getNextStartedService();
        assertEquals(TravelAndArrivalForegroundService.ARRIVAL_ACTION, arrival.getAction());
        final ServiceController<TravelAndArrivalForegroundService> service =
                Robolectric.buildService(TravelAndArrivalForegroundService.class, arrival).create().startCommand(0, 1);

        await(() -> sensorPullingAlarm() != null);
        assertTrue(events(35).contains("\"service_correlation_id\":\"corr\""));
        // Firing the sensor-pulling alarm is what lets the service stop itself.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(sensorPullingAlarm());

        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(events(36).isEmpty());
    }

    @Test
    public void notificationActionsOpenTheAppLogTheDeleteAndOpenTheOptOutPage() throws Exception {
        Notification notification = shadowOf(depart().get()).getLastForegroundNotification();

        notification.contentIntent.send();
        // The pending intent is delivered through the main looper, so the looper is idled before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());
        assertFalse(events(39).isEmpty());

        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events(40).isEmpty());

        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent moreInfo = shadowOf(app).getNextStartedActivity();
        assertEquals(DataOptOutWebViewActivity.class.getName(), moreInfo.getComponent().getClassName());
        String url = moreInfo.getStringExtra("url");
        assertTrue(url, url.startsWith(TravelAndArrivalForegroundService.MORE_INFO_URL + "?appname="));

        ActivityController<DataOptOutWebViewActivity> page = Robolectric.buildActivity(DataOptOutWebViewActivity.class, moreInfo).setup();
        WebView webView = page.get().findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // turned, the page shows the same address
        webView = page.recreate().get().findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        Object js = shadowOf(webView).getJavascriptInterface("quinoa_js");
        // The JavaScript interface is reached by reflection under its registered name, so its
        // class is never named here.
        js.getClass().getMethod("userOptOut").invoke(js);

        // The default is true, so a missing key fails the check as well.
        assertFalse(quinoaContext.getMultiProcessSharedPreferences("QuinoaSdk").getBoolean("sdk_started", true));
        assertTrue(quinoaContext.getJobScheduler().getAllPendingJobs().isEmpty());
        // After opting out, a new start is refused with the opt-out code and not restarted.
        assertEquals(SdkStartResultCodes.RESULT_USER_DATA_OPTOUT, Sense360.start(app, false));
        js.getClass().getMethod("complete").invoke(js);
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void foregroundServiceDetectorStartsTheServiceWhileTravellingAndStopsItOtherwise() throws Exception {
        JobInfo detector = QuinoaHost.pendingJobs(ForegroundServiceDetectorJobService.class).get(0);
        travel();
        QuinoaHost.runJob(detector, null);
        run(shadowOf(app).getNextStartedService());

        // With the first flag off, the next detector run must stop the running service and start
        // nothing.
        Sense360.updateForegroundService(app, new ForegroundServiceConfig(false, true, "", ""));
        QuinoaHost.runJob(detector, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(TravelAndArrivalForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void chargingDetectorTakesOneMoreFixOnlyWhileCharging() throws Exception {
        JobInfo detector = QuinoaHost.pendingJobs(DeviceChargingDetectorJobService.class).get(0);
        // The job runs only on a charger, but the detector still reads the battery status itself,
        // as the discharging case below shows.
        assertTrue(detector.isRequireCharging());
        // Removes the existing travel pulls, so any pull counted afterwards comes from the
        // detector.
        for (JobInfo pull : QuinoaHost.pendingJobs(TravelLocationPullJobService.class)) {
            quinoaContext.getJobScheduler().cancel(pull.getId());
        }

        // The detector reads the sticky battery broadcast. Discharging must schedule no pull, and
        // charging must schedule exactly one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        QuinoaHost.runJob(detector, null);
        assertTrue(QuinoaHost.pendingJobs(TravelLocationPullJobService.class).isEmpty());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        QuinoaHost.runJob(detector, null);
        assertEquals(1, QuinoaHost.pendingJobs(TravelLocationPullJobService.class).size());
    }
}
