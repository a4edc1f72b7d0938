package com.talvato.android.quinoa.lib.visitannotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitEventData;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.StandInServer;

/**
 * The visit annotation job over visit files the SDK's visit recorder wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisitAnnotatorJobTest.AddressGeocoder.class)
public class VisitAnnotatorJobTest {

    /**
     * The device's geocoder, answering every position with one address in Los Angeles.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Reports a geocoder on the device, so code that checks Geocoder.isPresent() goes on to
         * call getFromLocation below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and always answers one address; its locality is
         * the city the test looks for.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "200 N Spring St, Los Angeles, CA 90012, USA");
            address.setLocality("Los Angeles");
            address.setAdminArea("CA");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so clearing this keeps the endpoint from
        // reaching later tests.
        System.clearProperty("quinoa.configurationEndpoint");
        server.stop();
    }

    /**
     * Records an arrival as the visit recorder does and returns the visit file it went to.
     */
    private static File recordArrival(QuinoaContext quinoaContext, long id) throws Exception {
        File directory = new File(quinoaContext.getContext().getFilesDir(), "sense360/event");
        // Names present before recording, so a visit file from an earlier arrival is never
        // returned; a missing directory counts as empty.
        Set<String> before = new HashSet<>(directory.exists() ? Arrays.asList(directory.list()) : Collections.<String>emptyList());
        Visit visit = new Visit(id, 34.0537, -118.2428, 20f, System.currentTimeMillis(), 0L,
                "correlation-" + id, "parent-" + id, DetectType.LOCATION);
        IRecordEventItems recorder = new PostVisitRecorderBuilder(quinoaContext).createRecorder(visit);
        recorder.onEventOccured(new GenericEventItemSource(AppContext.buildPostVisitAppContext(quinoaContext,
                new UserDataManager(quinoaContext), 7, visit), "VisitDetector"), new VisitEventData(visit, false));
        recorder.closeFile();
        // Polls every 50 ms for up to 10 seconds for a new vedf_ file; an empty file is skipped,
        // so one created but not yet written is not taken.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String name : directory.list()) {
                File file = new File(directory, name);
                if (name.startsWith("vedf_") && !before.contains(name) && file.length() > 0) {
                    return file;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no visit file");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void visitFileIsAnnotatedAndRenamedAndAFileOverTwoDaysOldIsRenamedAsItIs() throws Exception {
        Application app = QuinoaHost.startWithConfig(server,
                "{\"VISIT_ANNOTATION\": {\"interval\": 28800}, \"REVERSE_GEOCODING\": {\"enabled\": true}}");
        QuinoaContext quinoaContext = new QuinoaContext(app);
        Sense360.passDemographicData(app, new DemographicData(34, 1990, null, "female", null, null));
        File visit = recordArrival(quinoaContext, 1);
        File old = recordArrival(quinoaContext, 2);
        // Read before the job runs, to show later that the rename left the bytes unchanged.
        String oldContent = read(old);
        // 3 * 24 * 3,600,000 ms is three days back, past the two-day age in the test name.
        old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3_600_000L);

        // get(0) fails the test when no annotation job was scheduled.
        QuinoaHost.runJob(QuinoaHost.pendingJobs(VisitAnnotatorJobService.class).get(0), null);

        // Both results are expected beside their source files, named with vedf_ changed to edf_.
        File annotated = new File(visit.getParentFile(), visit.getName().replace("vedf_", "edf_"));
        File renamed = new File(old.getParentFile(), old.getName().replace("vedf_", "edf_"));
        assertFalse(visit.exists() || old.exists());
        String lines = read(annotated);
        assertTrue(lines, lines.contains("{\"event_type\":12,") && lines.contains("\"city\":\"Los Angeles\""));
        assertTrue(lines, lines.contains("{\"event_type\":13,") && lines.contains("\"gender\":\"female\"")
                && lines.contains("\"age\":\"34\""));
        assertEquals(oldContent, read(renamed));
    }
}
