package com.talvato.android.quinoa.lib.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkStartJobService;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The config download job against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadJobTest {

    /**
     * %s takes true or false, the JSON value of is_sdk_active.
     */
    private static final String CONFIG = "{\"config\": {\"id\": 7, \"name\": \"test\", \"settings\": "
            + "{\"COMPONENTS\": {}, \"DATA_COLLECTION\": {}, \"GENERAL\": {\"CONFIGURATION\": {\"interval\": 43200}}}}, "
            + "\"is_sdk_active\": %s}";

    private StandInServer server;
    private Application app;
    private SdkManager sdkManager;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Set before start, so the first download already asks this server.
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        app = QuinoaHost.setUp();
        sdkManager = new SdkManager(new QuinoaContext(app));
        // Start schedules the SdkStart job and enqueues the one-off config download.
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
    }

    @After
    public void tearDown() {
        System.clearProperty("quinoa.configurationEndpoint");
        server.stop();
    }

    /**
     * Runs the config download job of the kind asked for: the periodic one, or the device-info
     * check that start enqueues.
     */
    private void runConfigDownload(boolean periodic) throws Exception {
        // The periodic download exists only after the SdkStart job has run.
        if (periodic) {
            QuinoaHost.runJob(QuinoaHost.pendingJobs(SdkStartJobService.class).get(0), null);
        }
        // Runs only the first matching job, and throws when none is pending.
        for (JobInfo job : QuinoaHost.pendingJobs(ConfigDownloadJobService.class)) {
            if (job.isPeriodic() == periodic) {
                QuinoaHost.runJob(job, null);
                return;
            }
        }
        throw new AssertionError("no config download job");
    }

    private File configFile() {
        return new File(app.getFilesDir(), "sense360/sense-config.json");
    }

    @Test
    public void downloadedConfigIsStored() throws Exception {
        server.quinoa().setConfig(JsonParser.parseString(String.format(CONFIG, true)).getAsJsonObject());

        runConfigDownload(true);

        String stored = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
        // The stored config records its id and a successful download.
        assertTrue(stored, stored.contains("\"mConfigId\":7") && stored.contains("\"mStatus\":\"DOWNLOAD_SUCCESS\""));
        // The request carries the SDK's own user id.
        assertEquals(new UserDataManager(new QuinoaContext(app)).getUserId(),
                server.quinoa().configRequests().get(0).get("user_id"));
    }

    @Test
    public void inactiveSdkIsStoppedThroughForceStop() throws Exception {
        server.quinoa().setConfig(JsonParser.parseString(String.format(CONFIG, false)).getAsJsonObject());

        // With is_sdk_active false, the download stops the SDK through a ForceStop broadcast to
        // RestartReceiver. Delivering it needs the main looper, and stopping happens on a worker,
        // hence the poll.
        runConfigDownload(false);
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10_000;
        while (sdkManager.isSdkStarted() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertFalse(sdkManager.isSdkStarted());
        assertTrue(QuinoaHost.pendingJobs(SdkStartJobService.class).isEmpty());
        // A remotely deactivated SDK refuses later starts.
        assertEquals(SdkStartResultCodes.RESULT_DEACTIVATED_REMOTELY, Sense360.start(app, false));
    }

    @Test
    public void failedDownloadIsReportedToConfigDownloadedReceiver() throws Exception {
        // the stand-in answers 404 while it has no config
        runConfigDownload(true);

        // If the receiver got several reports, the last one counts.
        Intent report = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(ConfigDownloadedReceiver.class.getName())) {
                report = intent;
            }
        }
        // The default is true, so a missing extra fails the assert.
        assertFalse(report.getBooleanExtra(ConfigDownloadedReceiver.EXTRA_SUCCESS, true));
        // A failed download writes no config file.
        assertFalse(configFile().exists());
    }

    /**
     * Downloads the given settings as config id through the SDK's instant download job and
     * returns the config in force afterwards.
     */
    private SensorConfigSettings download(int id, String settings) throws Exception {
        server.quinoa().setConfig(JsonParser.parseString(
                "{\"config\": {\"id\": " + id + ", \"settings\": {" + settings + "}}, \"is_sdk_active\": true}").getAsJsonObject());
        // Enqueues a one-off download job, which the next line runs.
        PeriodicServiceSchedulerBuilder.build(new QuinoaContext(app)).triggerInstantConfigDownloading(null);
        runConfigDownload(false);
        shadowOf(Looper.getMainLooper()).idle();
        // ConfigProvider is process-wide; QuinoaHost.setUp clears its cached status for each test.
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult().getSensorConfigSettings();
    }

    @Test
    public void unknownSectionsAreSkippedAndABadSectionRefusesTheConfig() throws Exception {
        // Unknown names are skipped in each part: BOGUS leaves only HEARTBEAT, and SOMETHING
        // leaves DATA_COLLECTION empty.
        SensorConfigSettings taken = download(7, "\"COMPONENTS\": {\"PROXIMITY\": {\"interval\": 1000}, \"BAROMETER\": {}},"
                + " \"GENERAL\": {\"HEARTBEAT\": {\"interval\": 3600}, \"BOGUS\": {}}, \"DATA_COLLECTION\": {\"SOMETHING\": {}}");
        assertEquals("PROXIMITY", taken.getSensorSections().iterator().next().getSectionType().name());
        assertEquals(1, taken.getGeneralSections().size());
        assertTrue(taken.getGeneralSections().containsKey("HEARTBEAT"));
        assertTrue(taken.getDataCollectionSections().isEmpty());

        // a section that is no object, then a missing GENERAL part: config 7 stays
        assertEquals(7, download(8, "\"COMPONENTS\": {\"PROXIMITY\": 5}, \"GENERAL\": {}, \"DATA_COLLECTION\": {}").getConfigId());
        assertEquals(7, download(9, "\"COMPONENTS\": {}, \"DATA_COLLECTION\": {}").getConfigId());
        // All three configs were fetched, so configs 8 and 9 were refused after download, not left
        // unasked.
        assertEquals(3, server.quinoa().configRequests().size());
    }
}
