package com.talvato.android.quinoa.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadJobService;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.preferences.MultiProcessPreferencesProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/**
 * The host app as the SDK finds it on a device: the permissions it needs granted and Play services
 * installed, and the manifest's preferences provider bound to this test's app; and JobScheduler
 * running a pending job.
 */
public final class QuinoaHost {

    /**
     * Only static helpers, so nothing creates an instance.
     */
    private QuinoaHost() {
    }

    /**
     * Call first in every test, before the SDK runs, so no earlier test's state or binding carries
     * over.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates a manifest provider at its first query, with the application of that
        // moment: a query from an earlier test's SDK thread, made between two tests, binds the
        // preferences provider to that test's application and its stored state
        Robolectric.setupContentProvider(MultiProcessPreferencesProvider.class,
                app.getPackageName() + ".provider.quinoapreferences");
        // A process has one application, Robolectric makes one per test: the SDK's process-wide
        // holders forget the one of an earlier test
        ReflectionHelpers.setStaticField(Sense360Internal.class, "context", null);
        ReflectionHelpers.setField(GeneralEventLogger.INSTANCE, "context", null);
        ReflectionHelpers.setField(GeneralEventLogger.INSTANCE, "quinoaContext", null);
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "quinoaContext", null);
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "configSettingsStatusResult", null);
        // Without the location grant, start answers RESULT_LOCATION_PERMISSION_DENIED instead of
        // RESULT_SUCCESS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A package under this name is enough for Play services to count as installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        return app;
    }

    /**
     * Matches on the service's class name, because a JobInfo holds only a ComponentName. Returns
     * an empty list when nothing is pending, so a caller's get(0) then throws
     * IndexOutOfBoundsException.
     */
    public static List<JobInfo> pendingJobs(Class<?> service) {
        List<JobInfo> jobs = new ArrayList<>();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    /**
     * Starts the job's service as JobScheduler does and waits until it calls jobFinished.
     */
    public static void runJob(JobInfo job, Runnable whileRunning) throws Exception {
        // Class.forName gives a Class<?>, so the cast can't be checked.
        @SuppressWarnings("unchecked")
        Class<? extends JobService> serviceClass =
                (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.buildService(serviceClass).create().get();
        // The argument types must match a constructor of JobParameters exactly, one for one. Only
        // the job id and extras come from the job; everything else is left empty.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // Taken before onStartJob, so that only threads the job started are awaited below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onStartJob(params);
        // One 40 s deadline covers both waiting for jobFinished and joining the job's threads.
        long end = System.currentTimeMillis() + 40_000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            // whileRunning runs every 50 ms while the job is busy, and may be null.
            if (whileRunning != null) {
                whileRunning.run();
            }
            Thread.sleep(50);
        }
        if (!shadowOf(service).getIsJobFinished()) {
            throw new AssertionError(serviceClass.getSimpleName() + " did not finish");
        }
        // the job's worker goes on logging after jobFinished; a test that ends meanwhile would
        // leave it writing into the next test's host
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the name Java gives an unnamed thread, so threads the test framework
            // names itself are left alone.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // join(0) would wait forever and a negative value throws, so a spent deadline
                // still waits only 1 ms.
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /**
     * Starts the SDK as the app does and runs its SdkStart job and its periodic config download,
     * which takes from the stand-in a config with these GENERAL sections (a JSON object).
     */
    public static Application startWithConfig(StandInServer server, String general) throws Exception {
        // COMPONENTS and DATA_COLLECTION stay empty objects.
        return startWithConfig(server, "{}", general, "{}");
    }

    /**
     * The same with these COMPONENTS, GENERAL and DATA_COLLECTION sections (JSON objects).
     */
    public static Application startWithConfig(StandInServer server, String components, String general,
                                              String dataCollection) throws Exception {
        // Set before the SDK starts, so its config download asks this server.
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        // Each section must be JSON object text, or parseString throws. is_sdk_active true keeps
        // the download from stopping the SDK.
        server.quinoa().setConfig(JsonParser.parseString("{\"config\": {\"id\": 7, \"name\": \"test\", "
                + "\"settings\": {\"COMPONENTS\": " + components + ", \"DATA_COLLECTION\": " + dataCollection
                + ", \"GENERAL\": " + general + "}}, "
                + "\"is_sdk_active\": true}").getAsJsonObject());
        Application app = setUp();
        if (Sense360.start(app, false) != SdkStartResultCodes.RESULT_SUCCESS) {
            throw new AssertionError("the SDK did not start");
        }
        // Start schedules exactly one SdkStart job, and running it schedules the periodic config
        // download.
        runJob(pendingJobs(SdkStartJobService.class).get(0), null);
        // Only periodic downloads run; the one-off check that start enqueues stays pending.
        for (JobInfo job : pendingJobs(ConfigDownloadJobService.class)) {
            if (job.isPeriodic()) {
                runJob(job, null);
            }
        }
        return app;
    }
}
