package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Looper;

import com.talvato.android.quinoa.lib.configuration.ConfigDownloadJobService;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingJobService;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingJobService;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderJobService;
import com.talvato.android.quinoa.lib.notifications.NotificationRefresherJobService;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierJobService;
import com.talvato.android.quinoa.lib.visit.TravelLocationPullJobService;
import com.talvato.android.quinoa.lib.visit.VisitLocationPullJobService;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorJobService;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorJobService;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the SDK comes to run: RestartReceiver (at boot, and when the config download forces a
 * start or a stop), then the SdkStart job.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private Application app;
    private SdkManager sdkManager;

    @Before
    public void setUp() {
        app = QuinoaHost.setUp();
        // Reads the started flag of this test's app.
        sdkManager = new SdkManager(new QuinoaContext(app));
    }

    /**
     * Delivers the broadcasts sent and waits for RestartReceiver's worker to start the SDK (started
     * and its SdkStart job scheduled) or to stop it (neither).
     */
    private void awaitStarted(boolean started) throws InterruptedException {
        // Sent broadcasts reach their receivers only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        int jobs = started ? 1 : 0;
        long end = System.currentTimeMillis() + 10_000;
        // The started flag and the SdkStart job change at different moments on the worker, so the
        // loop waits for both. It gives up after 10 s, and the asserts below then name the one
        // that failed.
        while ((sdkManager.isSdkStarted() != started || QuinoaHost.pendingJobs(SdkStartJobService.class).size() != jobs)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(started, sdkManager.isSdkStarted());
        assertEquals(jobs, QuinoaHost.pendingJobs(SdkStartJobService.class).size());
    }

    @Test
    public void bootStartsTheSdkForceStopStopsItAndForceStartStartsIt() throws Exception {
        // An implicit boot broadcast, as the system sends it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitStarted(true);

        // Explicit intents aimed at RestartReceiver, as the config download sends them.
        app.sendBroadcast(new Intent(app, RestartReceiver.class).setAction(RestartReceiver.ACTION_FORCE_STOP));
        awaitStarted(false);

        app.sendBroadcast(new Intent(app, RestartReceiver.class).setAction(RestartReceiver.ACTION_FORCE_START));
        awaitStarted(true);
    }

    @Test
    public void sdkStartJobSchedulesThePeriodicJobsAndStartsVisitDetection() throws Exception {
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));

        QuinoaHost.runJob(QuinoaHost.pendingJobs(SdkStartJobService.class).get(0), null);

        // Each of these services must have at least one periodic job. Some, such as the config
        // download, also have one-off jobs pending, hence the OR over all of them.
        for (Class<?> job : new Class<?>[]{ConfigDownloadJobService.class, ErrorUploadingJobService.class,
                EventUploadingJobService.class, HeartbeatJobService.class, VisitAnnotatorJobService.class,
                NotificationAvailabilityCheckerJobService.class, NotificationRefresherJobService.class,
                NotificationEventUploaderJobService.class, PersonalizedPlacesIdentifierJobService.class,
                ForegroundServiceDetectorJobService.class, DeviceChargingDetectorJobService.class}) {
            boolean periodic = false;
            for (JobInfo info : QuinoaHost.pendingJobs(job)) {
                periodic |= info.isPeriodic();
            }
            assertTrue(job.getSimpleName(), periodic);
        }
        // visit detection: the stationary pulls, and one pull right away
        assertTrue(QuinoaHost.pendingJobs(VisitLocationPullJobService.class).get(0).isPeriodic());
        // Exactly one travel pull, the immediate one.
        assertEquals(1, QuinoaHost.pendingJobs(TravelLocationPullJobService.class).size());
    }
}
