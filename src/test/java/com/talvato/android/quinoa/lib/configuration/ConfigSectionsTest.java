package com.talvato.android.quinoa.lib.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * How a downloaded config's sections are taken: unknown names are skipped, a malformed or
 * missing section refuses the whole config and the stored one stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSectionsTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = QuinoaHost.setUp();
        Sense360Internal.storeContextStaticallyForTesting(app);
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "quinoaContext", null);
        ReflectionHelpers.setField(ConfigProvider.INSTANCE, "configSettingsStatusResult", null);
        server = StandInServer.start(0);
        System.setProperty("quinoa.configurationEndpoint", server.url() + "/quinoa/config");
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Downloads the settings given as the config's, as the SDK's instant download job does, and
     * returns the config in force afterwards.
     */
    private SensorConfigSettings download(int id, String settings) throws Exception {
        server.quinoa().setConfig(JsonParser.parseString(
                "{\"config\": {\"id\": " + id + ", \"settings\": {" + settings + "}}, \"is_sdk_active\": true}").getAsJsonObject());
        PeriodicServiceSchedulerBuilder.build(new QuinoaContext(app)).triggerInstantConfigDownloading(null);
        for (JobInfo job : QuinoaHost.pendingJobs(ConfigDownloadJobService.class)) {
            if (!job.isPeriodic()) {
                QuinoaHost.runJob(job, null);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult().getSensorConfigSettings();
    }

    @Test
    public void unknownSectionsAreSkippedAndABadSectionRefusesTheConfig() throws Exception {
        SensorConfigSettings taken = download(7, "\"COMPONENTS\": {\"PROXIMITY\": {\"interval\": 1000}, \"BAROMETER\": {}},"
                + " \"GENERAL\": {\"HEARTBEAT\": {\"interval\": 3600}, \"BOGUS\": {}}, \"DATA_COLLECTION\": {\"SOMETHING\": {}}");
        assertEquals(7, taken.getConfigId());
        assertEquals("PROXIMITY", taken.getSensorSections().iterator().next().getSectionType().name());
        assertEquals(1, taken.getGeneralSections().size());
        assertTrue(taken.getGeneralSections().containsKey("HEARTBEAT"));
        assertTrue(taken.getDataCollectionSections().isEmpty());

        // a section that is no object, then a missing GENERAL part: config 7 stays
        assertEquals(7, download(8, "\"COMPONENTS\": {\"PROXIMITY\": 5}, \"GENERAL\": {}, \"DATA_COLLECTION\": {}").getConfigId());
        assertEquals(7, download(9, "\"COMPONENTS\": {}, \"DATA_COLLECTION\": {}").getConfigId());
        assertEquals(3, server.quinoa().configRequests().size());
    }
}
