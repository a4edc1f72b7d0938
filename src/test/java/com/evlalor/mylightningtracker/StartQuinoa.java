package com.evlalor.mylightningtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The README's quinoa SDK example: the app starts the SDK as a host app does,
 * {@code Sense360.start(context, debug)}, in Robolectric (the host), with the SDK's backend on the
 * stand-in server. Android's part is played as a device plays it: JobScheduler runs the jobs the
 * SDK scheduled, LocationManager gets the fixes. It prints the start result code, the jobs
 * scheduled, the config downloaded and the visit recorded from the fixes. Run with
 * {@code mvn -q -B test-compile exec:java@quinoa}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartQuinoa {
    /** A place in Oklahoma City the device stays at. */
    private static final double LATITUDE = 35.4676, LONGITUDE = -97.5164;

    /**
     * Runs the test through JUnit so it can be started as a plain program. Each failure's trace
     * goes to stderr, and the exit code is 0 only when every test passed.
     */
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(StartQuinoa.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. Every endpoint below is built from
        // server.url(), so no port is ever fixed.
        final StandInServer server = StandInServer.start(0);
        server.quinoa().setConfig(JsonParser.parseString("{\"is_sdk_active\": true, \"config\": {\"id\": 7, \"name\": \"stand-in\", \"settings\": {"
                + "\"COMPONENTS\": {}, \"DATA_COLLECTION\": {}, \"GENERAL\": {\"CONFIGURATION\": {\"interval\": 43200},"
                + " \"ERROR_UPLOADING\": {\"url\": \"" + server.url() + "/quinoa/errors\"}, \"EVENT_UPLOAD\": {\"bucket\": \"quinoa-events\"}}}}}").getAsJsonObject());
        // These endpoints are set before QuinoaHost.setUp and Sense360.start run further down.
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        System.setProperty("quinoa.notificationEventUploadEndpoint", server.url() + "/quinoa/notification_events");
        System.setProperty("quinoa.eventUploadEndpoint", server.url() + "/s3");

        // the device: location and storage permissions granted, Play services installed, the
        // SDK's preferences provider created at process start
        final Application app = QuinoaHost.setUp();

        System.out.println("Sense360.start: result code " + Sense360.start(app, true));
        printJobs(app);

        // JobScheduler runs what start scheduled: the device-info config check, then the SDK
        // start, which schedules the periodic jobs and starts visit detection
        run(app, "ConfigDownloadJobService", false, null);
        run(app, "SdkStartJobService", true, null);
        printJobs(app);

        // This is the periodic config-download job, which exists only once the SDK start job has
        // run. Running it is what makes the request counted below.
        run(app, "ConfigDownloadJobService", true, null);
        // The config file's path is relative to the app's files directory.
        final File config = new File(app.getFilesDir(), "sense360/sense-config.json");
        System.out.println("Config downloaded (" + server.quinoa().configRequests().size() + " requests to the backend), stored in " + config + ":");
        System.out.println("  " + new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

        // the device stays at one place: two fixes a minute apart, each taken by a location pull
        final long now = System.currentTimeMillis();
        // The fix is fed while the pull job runs, through the whileRunning hook. The two fixes are
        // 60_000 ms (one minute) apart and share one position.
        run(app, "VisitLocationPullJobService", true, () -> feed(app, now - 60_000));
        run(app, "VisitLocationPullJobService", true, () -> feed(app, now));
        for (final VisitEvent visit : new VisitEventsManager(app).getAllVisitEvents()) {
            System.out.println("Visit recorded: " + visit.getDetails());
        }
        server.stop();
    }

    private static void feed(final Application app, final long time) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        // setAccuracy takes metres, so this fix claims 20 m accuracy.
        location.setAccuracy(20);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static JobScheduler jobScheduler(final Application app) {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static void printJobs(final Application app) {
        System.out.println("Jobs scheduled:");
        for (final JobInfo job : jobScheduler(app).getAllPendingJobs()) {
            // A periodic interval in milliseconds is printed in seconds, e.g. 43200000 ms becomes
            // "every 43200 s".
            System.out.println("  " + job.getService().getShortClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 1000 + " s" : " once")
                    + (job.getExtras().isEmpty() ? "" : " " + job.getExtras()));
        }
    }

    /**
     * Runs the first pending job of the service, periodic or one-off, as JobScheduler does: a
     * one-off job leaves the schedule when it runs.
     */
    private static void run(final Application app, final String service, final boolean periodic, final Runnable whileRunning) throws Exception {
        // The match uses "." plus the simple name, so a class whose name merely ends in the same
        // letters is not picked. The job's periodic flag must also equal the one asked for, and
        // the first such job wins.
        for (final JobInfo job : jobScheduler(app).getAllPendingJobs()) {
            if (job.getService().getClassName().endsWith("." + service) && job.isPeriodic() == periodic) {
                // The one-off job leaves the schedule before it runs, so the next printJobs no
                // longer lists it.
                if (!periodic) {
                    jobScheduler(app).cancel(job.getId());
                }
                QuinoaHost.runJob(job, whileRunning);
                System.out.println("Ran " + service);
                return;
            }
        }
        // This is reached when no pending job matches, e.g. a one-off job that has already been
        // run.
        throw new IllegalStateException("No job of " + service);
    }
}
