package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEvent;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEventsManager;
import com.talvato.android.quinoa.lib.notifications.external.InvalidNotificationDataException;
import com.talvato.android.quinoa.lib.notifications.external.InvalidNotificationPrefsException;
import com.talvato.android.quinoa.lib.notifications.external.NotificationClickData;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;
import com.talvato.android.quinoa.lib.visit.DataOptOutWebViewActivity;
import com.talvato.android.quinoa.lib.visit.VisitLocationPullJobService;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/**
 * The SDK's public calls, made as a host app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class Sense360Test {

    private Application app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() {
        app = QuinoaHost.setUp();
        quinoaContext = new QuinoaContext(app);
    }

    private SharedPreferences store(String name) {
        return quinoaContext.getMultiProcessSharedPreferences(name);
    }

    @Test
    public void startSchedulesTheSdkStartJobAndRefusesWithoutLocationPermission() {
        // The second argument turns debug mode on, as the debug_mode flag shows below.
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, true));

        assertTrue(store("QuinoaSdk").getBoolean("sdk_started", false));
        assertTrue(store("QuinoaSdk").getBoolean("debug_mode", false));
        assertFalse(new UserDataManager(quinoaContext).getUserId().isEmpty());
        JobInfo sdkStart = QuinoaHost.pendingJobs(SdkStartJobService.class).get(0);
        assertTrue(sdkStart.isPeriodic());
        // 21,600,000 ms = 6 h between SdkStart runs.
        assertEquals(21_600_000L, sdkStart.getIntervalMillis());

        // Denied after a successful start, a start is still refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SdkStartResultCodes.RESULT_LOCATION_PERMISSION_DENIED, Sense360.start(app, false));
    }

    @Test
    public void optOutStopsJobsAndVisitDetectionUntilOptIn() throws Exception {
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
        QuinoaHost.runJob(QuinoaHost.pendingJobs(SdkStartJobService.class).get(0), null);
        // Taken before the opt-out so the same scheduler can be checked afterwards.
        JobScheduler jobs = quinoaContext.getJobScheduler();
        // The SdkStart job leaves exactly one stationary visit pull.
        assertEquals(1, QuinoaHost.pendingJobs(VisitLocationPullJobService.class).size());

        Sense360.userOptOut(app);

        assertTrue(Sense360.isUserOptedOut(app));
        // Opt-out cancels every pending job, not only the visit pulls.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(store("QuinoaSdk").getBoolean("sdk_started", true));
        assertEquals(SdkStartResultCodes.RESULT_SDK_OPTED_OUT, Sense360.start(app, false));

        // Opt-in starts again: one SdkStart job pending, not yet run.
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.userOptIn(app));
        assertFalse(Sense360.isUserOptedOut(app));
        assertEquals(1, QuinoaHost.pendingJobs(SdkStartJobService.class).size());
    }

    @Test
    public void surveyNotificationsSwitch() {
        // Enabled on a fresh install.
        assertTrue(Sense360.isSurveyNotificationsEnabled(app));
        Sense360.disableSurveyNotifications(app);
        assertFalse(Sense360.isSurveyNotificationsEnabled(app));
        Sense360.enableSurveyNotifications(app);
        assertTrue(Sense360.isSurveyNotificationsEnabled(app));
    }

    @Test
    public void foregroundServiceDetailsAreUpdatedOnlyWithAnExistingActivity() throws Exception {
        // until updated, the details come from the manifest's meta-data
        ForegroundServiceConfig details = Sense360.getForegroundServiceDetails(app);
        // These come from the manifest meta-data of the test app.
        assertFalse(details.getEnabled());
        assertEquals("My Lightning Tracker", details.getTitle());

        // Names an Activity that exists in the SDK.
        String activity = DataOptOutWebViewActivity.class.getName();
        // Arguments: enabled, a second flag, title, message, notification id 7, activity class
        // name.
        Sense360.updateForegroundService(app, new ForegroundServiceConfig(true, true, "Title", "Message", 7, activity));
        details = Sense360.getForegroundServiceDetails(app);
        assertTrue(details.getEnabled());
        assertEquals("Message", details.getMessage());
        assertEquals(7, details.getNotificationId());
        assertEquals(activity, details.getCustomMoreInfoActivityName());

        // An unknown class name throws ClassNotFoundException. The earlier details stay, so
        // enabled is still true although this one asked for false.
        try {
            Sense360.updateForegroundService(app, new ForegroundServiceConfig(false, false, "", "", 1, "no.such.Activity"));
            fail();
        } catch (ClassNotFoundException expected) {
            assertTrue(Sense360.getForegroundServiceDetails(app).getEnabled());
        }

        // a class that is no Activity is saved, but then refuses the start
        Sense360.updateForegroundService(app, new ForegroundServiceConfig(true, true, "", "", 1, String.class.getName()));
        // The activity is checked again at start, not only when saved.
        assertEquals(SdkStartResultCodes.RESULT_INVALID_MORE_INFO_ACTIVITY, Sense360.start(app, false));
    }

    @Test
    public void thirdPartyUserIdAndDemographicDataAreKeptForTheUser() throws Exception {
        UserDataManager user = new UserDataManager(quinoaContext);
        Sense360.passThirdPartyUserId(app, "partner-42");
        assertEquals("partner-42", user.getThirdPartyUserId());
        try {
            // 129 'x' characters: the NUL chars of a new char[129], replaced. An id this long is
            // refused and the earlier one is kept.
            Sense360.passThirdPartyUserId(app, new String(new char[129]).replace('\0', 'x'));
            fail();
        } catch (InvalidThirdPartyUserIdException expected) {
            assertEquals("partner-42", user.getThirdPartyUserId());
        }

        // Only birth year, gender and marital status are asserted.
        Sense360.passDemographicData(app, new DemographicData(30, 1995, "other", "female", "50k", "single"));
        DemographicData data = user.getDemographicData();
        assertEquals(Integer.valueOf(1995), data.getBirthYear());
        assertEquals("female", data.getGender());
        assertEquals("single", data.getMaritalStatus());
    }

    @Test
    public void notificationPreferencesNeedAnExistingChannel() throws Exception {
        try {
            // No channel "alerts" exists yet, so the preferences are refused and nothing is
            // stored.
            Sense360.setNotificationPreferences(app, new NotificationPrefs("alerts"));
            fail();
        } catch (InvalidNotificationPrefsException expected) {
            assertTrue(store("NotificationPrefsManager").getString("notification_prefs", null) == null);
        }

        // Once the channel exists, the same preferences are accepted.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
        Sense360.setNotificationPreferences(app, new NotificationPrefs("alerts"));
        // Stored as JSON under the channel_id key.
        assertEquals("{\"channel_id\":\"alerts\"}", store("NotificationPrefsManager").getString("notification_prefs", null));
    }

    @Test
    public void notificationClickIsStoredAsAClickEvent() throws Exception {
        try {
            // An empty notification id is refused before anything is stored.
            Sense360.notificationClicked(app, new NotificationClickData(""));
            fail();
        } catch (InvalidNotificationDataException expected) {
        }

        Sense360.notificationClicked(app, new NotificationClickData("survey-1"));
        // The click is handled through the main looper and stored on another thread, hence the 10
        // s poll.
        shadowOf(Looper.getMainLooper()).idle();

        QuinoaNotificationEventsManager events = new QuinoaNotificationEventsManager(quinoaContext);
        long end = System.currentTimeMillis() + 10_000;
        while (events.getAllNotificationEvents().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Set<QuinoaNotificationEvent> stored = events.getAllNotificationEvents();
        assertEquals(1, stored.size());
        QuinoaNotificationEvent event = stored.iterator().next();
        assertEquals("survey-1", event.getNotificationId());
        // A click is stored with action id 2.
        assertEquals(2, event.getActionId());
    }
}
