package com.talvato.android.quinoa.lib.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkStartJobService;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadJobService;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.external.NotificationClickData;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The survey notification: the config download brings it, the availability checker and the
 * refresher post it, its intents and the third-party click reach their receivers, and the upload
 * job sends the events they store to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The two %d fill restrictedStartTimeHour and restrictedEndTimeHour; maxRefreshes 1 lets the
     * refresher repost only once.
     */
    private static final String CONFIG = "{\"config\": {\"id\": 7, \"name\": \"test\", \"settings\": "
            + "{\"COMPONENTS\": {}, \"DATA_COLLECTION\": {}, \"GENERAL\": {\"NOTIFICATION\": "
            + "{\"restrictedStartTimeHour\": %d, \"restrictedEndTimeHour\": %d, \"maxRefreshes\": 1}}}}, "
            + "\"notification\": {\"id\": \"n7\", \"title\": \"Survey\", \"text\": \"Tell us\", \"ticker\": \"New survey\", "
            + "\"url\": \"https://survey.example/s\", \"interval\": 900, \"redirect_handler\": \"sense360\"}}";
    private static final String EVENTS_ENDPOINT = "quinoa.notificationEventUploadEndpoint";

    private StandInServer server;
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        System.setProperty(EVENTS_ENDPOINT, server.url() + "/quinoa/notification_events");
        app = QuinoaHost.setUp();
        // the process-wide config provider still reads an earlier test's app, which its threads may touch
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "quinoaContext", new QuinoaContext(app));
        // Cleared so a config status left by an earlier test does not carry into this one.
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "configSettingsStatusResult", null);
        notificationManager = app.getSystemService(NotificationManager.class);
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
        // The start job schedules the periodic jobs that runJob looks up, so the start has to
        // succeed first.
        runJob(SdkStartJobService.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("quinoa.configurationEndpoint");
        System.clearProperty(EVENTS_ENDPOINT);
        server.stop();
    }

    /**
     * Runs only the first periodic job of the service and skips one-shot jobs; with none it fails
     * the test.
     */
    private static void runJob(Class<?> service) throws Exception {
        for (JobInfo job : QuinoaHost.pendingJobs(service)) {
            if (job.isPeriodic()) {
                QuinoaHost.runJob(job, null);
                return;
            }
        }
        throw new AssertionError("no periodic job for " + service.getSimpleName());
    }

    /** The server's config carries the notification and restricts the hours [from, to]. */
    private void downloadConfig(int from, int to) throws Exception {
        server.quinoa().setConfig(JsonParser.parseString(String.format(CONFIG, from, to)).getAsJsonObject());
        runJob(ConfigDownloadJobService.class);
        // Work the download posts to the main thread only runs when the looper is idled, so it
        // must finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int hourFromNow(int hours) {
        // Wraps past midnight: at 15 h, 12 hours on gives 3.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours) % 24;
    }

    private Notification postNotification() throws Exception {
        // A window that starts and ends 12 hours from now leaves the current hour outside it, so
        // the checker may post.
        downloadConfig(hourFromNow(12), hourFromNow(12));
        runJob(NotificationAvailabilityCheckerJobService.class);
        // The checker posts under id 999.
        return shadowOf(notificationManager).getNotification(999);
    }

    /** The stored events as "id/action", sorted. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (QuinoaNotificationEvent event
                : new QuinoaNotificationEventsManager(new QuinoaContext(app)).getAllNotificationEvents()) {
            events.add(event.getNotificationId() + "/" + event.getActionId());
        }
        // Sorted so the comparisons do not depend on the order the events were stored.
        Collections.sort(events);
        return events;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Receivers store their events off the test thread, so this polls for up to 20 s and idles
        // the main looper between checks.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more after the deadline, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void availabilityCheckerPostsTheStoredNotification() throws Exception {
        Notification posted = postNotification();

        assertEquals(NotificationSender.DEFAULT_CHANNEL_ID, posted.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel(NotificationSender.DEFAULT_CHANNEL_ID));
        assertEquals("Survey", shadowOf(posted).getContentTitle());
        assertEquals("Tell us", shadowOf(posted).getContentText());
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ClickNotificationReceiver.class.getName(), click.getComponent().getClassName());
        assertEquals("https://survey.example/s", click.getStringExtra("extra_survey_url"));
        assertEquals("sense360", click.getStringExtra("extra_redirect_handler"));
        Intent delete = shadowOf(posted.deleteIntent).getSavedIntent();
        assertEquals(CancelNotificationReceiver.class.getName(), delete.getComponent().getClassName());
        assertEquals("n7", delete.getStringExtra("extra_notification_id"));
        assertEquals(1, broadcasts("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT").size());
        assertEquals(Collections.singletonList("n7/1"), events());
    }

    @Test
    public void availabilityCheckerPostsNothingAndStoresWhy() throws Exception {
        // no notification stored yet
        runJob(NotificationAvailabilityCheckerJobService.class);
        // With no notification stored, the event carries a null notification id.
        assertEquals(Collections.singletonList("null/5"), events());

        downloadConfig(hourFromNow(12), hourFromNow(12));
        Sense360.disableSurveyNotifications(app);
        runJob(NotificationAvailabilityCheckerJobService.class);

        Sense360.enableSurveyNotifications(app);
        shadowOf(notificationManager).setNotificationsEnabled(false);
        runJob(NotificationAvailabilityCheckerJobService.class);

        assertNull(shadowOf(notificationManager).getNotification(999));
        // The list is sorted, so "null/5" comes last even though it was stored first.
        assertEquals(Arrays.asList("n7/6", "n7/7", "null/5"), events());
    }

    @Test
    public void restrictedHours() throws Exception {
        TimeHelper timeHelper = new TimeHelper();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 59);
        // The end hour is inclusive, so 23:59 is inside a window ending at 23.
        assertTrue(timeHelper.isWithinRestrictedTimeWindow(time, 9, 23));
        // A start hour after the end hour wraps past midnight, so 22 to 6 covers 23 h and 6 h but
        // not 7 h.
        assertTrue(timeHelper.isWithinRestrictedTimeWindow(time, 22, 6));
        assertFalse(timeHelper.isWithinRestrictedTimeWindow(time, 9, 22));
        time.set(Calendar.HOUR_OF_DAY, 6);
        assertTrue(timeHelper.isWithinRestrictedTimeWindow(time, 22, 6));
        time.set(Calendar.HOUR_OF_DAY, 7);
        assertFalse(timeHelper.isWithinRestrictedTimeWindow(time, 22, 6));
        // a config without the hours gives -1: no restriction
        assertFalse(timeHelper.isWithinRestrictedTimeWindow(time, -1, -1));

        // inside the window the checker neither posts nor stores an event
        downloadConfig(hourFromNow(23), hourFromNow(1));
        // The window runs from an hour ago (23 hours on) to an hour from now, so it surrounds the
        // current hour.
        runJob(NotificationAvailabilityCheckerJobService.class);
        assertNull(shadowOf(notificationManager).getNotification(999));
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void refresherRepostsUpToMaxRefreshes() throws Exception {
        postNotification();

        notificationManager.cancelAll();
        runJob(NotificationRefresherJobService.class);
        assertNotNull(shadowOf(notificationManager).getNotification(999));

        notificationManager.cancelAll();
        runJob(NotificationRefresherJobService.class);
        // With maxRefreshes 1, this second refresh posts nothing.
        assertNull(shadowOf(notificationManager).getNotification(999));
        // Only the first refresh stored an event.
        assertEquals(Arrays.asList("n7/1", "n7/4"), events());
    }

    @Test
    public void clickOpensTheSurveyAndStoresTheClick() throws Exception {
        Notification posted = postNotification();

        // a click without a URL opens nothing
        app.sendBroadcast(new Intent(app, ClickNotificationReceiver.class).putExtra("extra_notification_id", "n8"));
        posted.contentIntent.send();
        // The receiver stores the click asynchronously, so the test waits for it.
        waitFor(() -> events().contains("n7/2"));

        // The click appends user_id, app_id and p=2 to the configured survey URL.
        String url = "https://survey.example/s?user_id=" + new UserDataManager(new QuinoaContext(app)).getUserId()
                + "&app_id=com.evlalor.mylightningtracker&p=2";
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // Only one activity started: the broadcast without a URL opened nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Intent> clicked = broadcasts("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED");
        assertEquals(1, clicked.size());
        assertEquals(url, clicked.get(0).getStringExtra("survey_url"));
        assertEquals(Arrays.asList("n7/1", "n7/2"), events());
    }

    @Test
    public void dismissalStoresTheCancel() throws Exception {
        postNotification().deleteIntent.send();

        waitFor(() -> events().contains("n7/3"));
        assertEquals(1, broadcasts("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CANCELED").size());
    }

    @Test
    public void thirdPartyClickIsStored() throws Exception {
        Sense360.notificationClicked(app, new NotificationClickData("ext1"));

        waitFor(() -> events().equals(Collections.singletonList("ext1/2")));
    }

    @Test
    public void uploadSendsEachEventAndKeepsTheFailedOnes() throws Exception {
        Sense360.notificationClicked(app, new NotificationClickData("a"));
        Sense360.notificationClicked(app, new NotificationClickData("b"));
        waitFor(() -> events().size() == 2);

        System.setProperty(EVENTS_ENDPOINT, server.url() + "/quinoa/nowhere");
        runJob(NotificationEventUploaderJobService.class);
        assertEquals(Arrays.asList("a/2", "b/2"), events());

        System.setProperty(EVENTS_ENDPOINT, server.url() + "/quinoa/notification_events");
        runJob(NotificationEventUploaderJobService.class);
        List<String> sent = new ArrayList<>();
        for (Map<String, String> query : server.quinoa().notificationEvents()) {
            // Every uploaded event carries p=2.
            assertEquals("2", query.get("p"));
            sent.add(query.get("nid") + "/" + query.get("act"));
        }
        Collections.sort(sent);
        assertEquals(Arrays.asList("a/2", "b/2"), sent);
        // Events that uploaded are removed from storage.
        assertEquals(Collections.emptyList(), events());
    }
}
