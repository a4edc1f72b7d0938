package com.talvato.android.quinoa.lib.events.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.testing.Sense360Triggers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import standin.StandInServer;

/**
 * The event upload job against the backend stand-in's S3-style bucket, which takes a form only
 * when its policy, credential and signature hold.
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploadingJobTest {

    /**
     * cellularDataUploadPercent 0: without Wi-Fi a periodic run never uploads by chance, which
     * keeps the tests repeatable.
     */
    private static final String CONFIG = "{\"EVENT_UPLOAD\": {\"interval\": 28800, \"bucket\": \"events\", \"cellularDataUploadPercent\": 0}}";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Read at upload time, so tests can change it between runs.
        System.setProperty("quinoa.eventUploadEndpoint", server.url() + "/s3");
    }

    @After
    public void tearDown() {
        System.clearProperty("quinoa.configurationEndpoint");
        // startWithConfig set the configuration endpoint too; both are JVM-wide.
        System.clearProperty("quinoa.eventUploadEndpoint");
        server.stop();
    }

    private static void setWifi(Application app, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static List<String> eventFiles(Application app) {
        return Arrays.asList(new File(app.getFilesDir(), "sense360/event").list());
    }

    /**
     * Zipped files waiting for upload carry the edz_ prefix.
     */
    private static boolean hasZipped(Application app) {
        for (String name : eventFiles(app)) {
            if (name.startsWith("edz_")) {
                return true;
            }
        }
        return false;
    }

    private static void runUpload(boolean periodic) throws Exception {
        for (JobInfo job : QuinoaHost.pendingJobs(EventUploadingJobService.class)) {
            if (job.isPeriodic() == periodic) {
                QuinoaHost.runJob(job, null);
                return;
            }
        }
        throw new AssertionError("no event upload job");
    }

    /**
     * In UTC, as the upload's object key is, so the device zone doesn't matter.
     */
    private static String utcDate(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String gunzip(byte[] bytes) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eventFilesAreRolledOverZippedPostedAndDeletedAndKeptWhileRefused() throws Exception {
        Application app = QuinoaHost.startWithConfig(server, CONFIG);
        setWifi(app, true);
        // Files present before any upload; each of them must be gone at the end.
        List<String> logged = eventFiles(app);

        // no bucket answers there
        System.setProperty("quinoa.eventUploadEndpoint", server.url() + "/nowhere");
        runUpload(true);
        assertTrue(server.quinoa().files().isEmpty());
        // A refused upload still rolls over and zips, and keeps the zip for the next run.
        assertTrue(eventFiles(app).toString(), hasZipped(app));

        System.setProperty("quinoa.eventUploadEndpoint", server.url() + "/s3");
        runUpload(true);

        Map<String, byte[]> files = server.quinoa().files();
        assertEquals(files.keySet().toString(), 1, files.size());
        String key = files.keySet().iterator().next();
        // Key layout: events_raw/yyyy/MM/dd/ followed by the zipped file's name.
        assertTrue(key, key.startsWith("events_raw/" + utcDate("yyyy/MM/dd") + "/edz_"));
        // the current file, where the refused run logged its result, was rolled over into it
        boolean refusedRunLogged = false;
        // One event per line.
        for (String line : gunzip(files.get(key)).split("\n")) {
            refusedRunLogged |= line.contains("\"class\":\"EventUploadingJobService\"") && line.contains("\"success\":\"false\"");
        }
        assertTrue(refusedRunLogged);
        assertFalse(hasZipped(app));
        for (String name : logged) {
            assertFalse(name, eventFiles(app).contains(name));
        }
    }

    @Test
    public void withoutWifiOnlyTheCellularChanceOrAForcedRunUploads() throws Exception {
        Application app = QuinoaHost.startWithConfig(server, CONFIG);
        setWifi(app, false);

        // At 0 % cellular chance, a periodic run off Wi-Fi only zips.
        runUpload(true);
        assertTrue(server.quinoa().files().isEmpty());
        assertTrue(hasZipped(app));

        // A forced upload runs as a one-off job and ignores the network.
        Sense360Triggers.triggerInstantEventUploading(app);
        runUpload(false);
        assertEquals(1, server.quinoa().files().size());
        assertFalse(hasZipped(app));
    }

    /**
     * The form's dates, credential scope and object key are UTC dates, so S3 takes it in every
     * time zone: a policy dated in the device's zone would have expired 6 hours ago 12 hours west
     * of Greenwich.
     */
    @Test
    public void signedFormIsTakenWhateverTheDeviceTimeZone() throws Exception {
        // setUp only provides a files directory here; no SDK is started.
        File file = new File(QuinoaHost.setUp().getFilesDir(), "edz_test.gz");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        EventItemFileSenderS3 sender = new EventItemFileSenderS3(
                new S3Helper(server.url() + "/s3", "events", "events_raw"), new FileUtil());
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT+12 is UTC−12 and Etc/GMT-14 is UTC+14: the two ends of the clock, 26 hours
            // apart.
            for (String id : new String[]{"Etc/GMT+12", "Etc/GMT-14"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                assertTrue(id, sender.sendFile(file));
            }
        } finally {
            // The default zone is JVM-wide, so it must be restored even when an assert fails.
            TimeZone.setDefault(zone);
        }
        // Both sends wrote under the same key, so exactly one UTC-dated key is stored.
        assertEquals(server.quinoa().files().keySet().toString(),
                "events_raw/" + utcDate("yyyy/MM/dd") + "/edz_test.gz", server.quinoa().files().keySet().iterator().next());
    }
}
