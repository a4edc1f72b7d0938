/*
 * A process-wide logger that appends general events as JSON to files in the regular event
 * directory. Each log call rejects location data, checks that a context is available and drops
 * debug events unless config enables them. It then builds a fresh recorder chain (file, JSON
 * writer, auto-closable recorder, visit-detector recorder) and passes the event to it. The Android
 * context is found lazily, so calls made before it exists return false. The logNoLoc overloads
 * pack the class name, method name and message into a GenericEventData.
 */
package com.talvato.android.quinoa.lib.events;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorEventItemRecorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GeneralEventLogger {
    private static final String TAG = "GeneralEventLogger";
    private static final String DEBUG_LOGGING_ENABLED = "debugLoggingEnabled";
    /**
     * The default when config has no value: 1000 KB gives 1,024,000 bytes per file.
     */
    private static final int DEFAULT_MAX_GENERAL_FILE_SIZE_KB = 1000;


    /**
     * Created at class load, when the context may not exist yet. Later calls retry the lookup.
     */
    public static final GeneralEventLogger INSTANCE = new GeneralEventLogger();

    private Context context;
    private QuinoaContext quinoaContext;

    /**
     * Tries to resolve the context at once. A null result here is retried on later calls.
     */
    GeneralEventLogger() {
        getQuinoaContext();
    }

    /**
     * Takes the context pair as given, skipping the lazy lookup.
     */
    GeneralEventLogger(Context context, QuinoaContext quinoaContext) {
        this.context = context;
        this.quinoaContext = quinoaContext;
    }

    /**
     * The application context is stored once it is non-null. A null result is looked up again on
     * the next call.
     */
    private Context getContext() {
        if (this.context == null) {
            this.context = Sense360Internal.getApplicationContext();
        }
        return this.context;
    }

    VisitDetectorEventItemRecorder buildRecorder(QuinoaContext quinoaContext) {
        EventItemFileDirectory directory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));

        int fileSizeKb = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD,
                "maxVisitDetectorFileSizeKb", DEFAULT_MAX_GENERAL_FILE_SIZE_KB);
        // For example, a config value of 1000 gives 1,024,000 bytes. Values above 2,097,151 KB
        // exceed int range in this multiplication.
        int maximumFileSizeBytes = fileSizeKb * 1024;
        // The persistent file manager is keyed by VisitDetector.TAG, so the current file name
        // carries over between recorders built here.
        EventItemFile eventItemFile = new EventItemFile(directory, EventItemFileTypes.REGULAR,
                new EventItemFileManagerPersistent(quinoaContext, VisitDetector.TAG),
                maximumFileSizeBytes, 0);

        // A whole recorder chain is built on each call, so no writer or file state is held between
        // log calls.
        EventItemRecorderAutoClosable eventItemRecorder = new EventItemRecorderAutoClosable(
                new EventItemRecorder(eventItemFile, new EventItemWriterJson(new TimeHelper(),
                        new EventItemIdGenerator(), new DeviceServices(quinoaContext))));

        return new VisitDetectorEventItemRecorder(eventItemRecorder);
    }

    /**
     * Null until the SDK has stored its context (Sense360.start runs before any entry point's
     * init); a QuinoaContext is made only from a stored context, so a later call finds it.
     */
    QuinoaContext getQuinoaContext() {
        if (this.quinoaContext == null && getContext() != null) {
            quinoaContext = new QuinoaContext(getContext());
        }
        return this.quinoaContext;
    }

    UserDataManager getUserDataManager() {
        // Reads the field directly, so getQuinoaContext must have succeeded first, or null is
        // passed on.
        return new UserDataManager(quinoaContext);
    }

    boolean isDebugLoggingEnabled() {
        ConfigSettingsStatusResult configStatus = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();

        // Debug logging stays off when no config has been loaded or it has no sensor settings.
        if (configStatus == null
                || configStatus.getSensorConfigSettings() == null) {
            return false;
        }

        // The flag is read from the VISIT_DETECTOR general section, looked up by its string form.
        GeneralConfigSection gcs = configStatus.getSensorConfigSettings().getGeneralSections().
                get(GeneralConfigType.VISIT_DETECTOR.toString());

        if (gcs == null) {
            return false;
        }

        Boolean value = gcs.getBooleanValue(DEBUG_LOGGING_ENABLED);
        // A missing key counts as false.
        return (value == null) ? false : value;
    }

    public boolean log(BaseEventData data, boolean containsLocation) {
        // Callers with location data must not use this path. Passing true always throws.
        if (containsLocation) {
            throw new RuntimeException("Location data must be obfuscated to be logged");
        }
        // The event is dropped with a log line and false is returned when no context can be found.
        if (getQuinoaContext() == null  || getQuinoaContext().getContext() == null) {
            Log.e(TAG, "No context available to log event: " + data.toString());
            return false;
        }
        // Debug events are recorded only when the config flag is true.
        if (data.getEventType().isDebugEvent() && !isDebugLoggingEnabled()) {
            return false;
        }

        // The quinoaContext field is non-null here because getQuinoaContext just resolved it. The
        // config id is read fresh for each event.
        buildRecorder(quinoaContext).onEventOccured(new GeneralEventItemSource(quinoaContext, ConfigProvider.INSTANCE.getConfigId()), data);
        return true;
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> classInfo, String methodName, String msg) {
        // The capture time is the moment of this call. The keys are "class", "method" and "msg".
        Map<String, String> values = new HashMap<>();
        values.put("class", classInfo.getSimpleName());
        values.put("method", methodName);
        values.put("msg", msg);
        return log(new GenericEventData(new Date(), eventType, values), false);
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> classInfo, String methodName) {
        Map<String, String> values = new HashMap<>();
        values.put("class", classInfo.getSimpleName());
        values.put("method", methodName);
        return log(new GenericEventData(new Date(), eventType, values), false);
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> classInfo, String methodName, Map<String, String> extraValues) {
        Map<String, String> values = new HashMap<>();
        values.put("class", classInfo.getSimpleName());
        values.put("method", methodName);
        // Extra values are added after the defaults, so an extra "class" or "method" key replaces
        // the default one.
        values.putAll(extraValues);
        return log(new GenericEventData(new Date(), eventType, values), false);
    }

    public void rolloverFile() {
        if (getQuinoaContext() == null  || getQuinoaContext().getContext() == null) {
            Log.e(TAG, "No context available to roll over file.");
            return;
        }
        // Shares the logging context guard, then rolls the current file over with the flag set to
        // false.
        buildRecorder(quinoaContext).rolloverFile(false);
    }
}
