package com.talvato.android.quinoa.lib.errors.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.gson.JsonObject;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.ErrorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The error upload job against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorUploadingJobTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        // Set by QuinoaHost.startWithConfig, and JVM-wide, so clear it for the next test.
        System.clearProperty("quinoa.configurationEndpoint");
        server.stop();
    }

    @Test
    public void tracedErrorsArePostedToTheConfiguredUrlAndCleared() throws Exception {
        Application app = QuinoaHost.startWithConfig(server,
                "{\"ERROR_UPLOADING\": {\"interval\": 86400, \"url\": \"" + server.url() + "/quinoa/errors\"}}");
        // Stores the error on the device until an upload takes it.
        new Tracer("ErrorUploadingJobTest").traceError(new IllegalStateException("traced for upload"));

        QuinoaHost.runJob(QuinoaHost.pendingJobs(ErrorUploadingJobService.class).get(0), null);

        List<String> messages = new ArrayList<>();
        for (JsonObject notice : server.quinoa().errors()) {
            messages.add(notice.getAsJsonObject("error").get("message").getAsString());
        }
        // The SDK may upload errors of its own, so only this message is counted, and it must
        // appear exactly once.
        assertEquals(1, Collections.frequency(messages, "traced for upload"));
        // What is still stored must no longer hold the uploaded error.
        for (ErrorEvent left : new ErrorManager(new QuinoaContext(app)).getErrorsAndClear()) {
            assertFalse("traced for upload".equals(left.getMessage()));
        }
    }

    @Test
    public void errorsTheServerDoesNotTakeStayStored() throws Exception {
        // The server takes no errors at this path, so the upload fails and the error stays stored.
        Application app = QuinoaHost.startWithConfig(server,
                "{\"ERROR_UPLOADING\": {\"url\": \"" + server.url() + "/quinoa/missing\"}}");
        new Tracer("ErrorUploadingJobTest").traceError(new IllegalStateException("traced for upload"));

        QuinoaHost.runJob(QuinoaHost.pendingJobs(ErrorUploadingJobService.class).get(0), null);

        assertEquals(Collections.singletonList("traced for upload"), storedMessages(app));
    }

    @Test
    public void withoutAnErrorUploadingSectionTheJobSkipsTheUpload() throws Exception {
        // An empty GENERAL part has no ERROR_UPLOADING section.
        Application app = QuinoaHost.startWithConfig(server, "{}");
        new Tracer("ErrorUploadingJobTest").traceError(new IllegalStateException("traced for upload"));

        QuinoaHost.runJob(QuinoaHost.pendingJobs(ErrorUploadingJobService.class).get(0), null);

        assertEquals(Collections.singletonList("traced for upload"), storedMessages(app));
    }

    /**
     * Reading also empties the store, so call this once per check.
     */
    private static List<String> storedMessages(Application app) {
        List<String> messages = new ArrayList<>();
        for (ErrorEvent left : new ErrorManager(new QuinoaContext(app)).getErrorsAndClear()) {
            messages.add(left.getMessage());
        }
        return messages;
    }
}
