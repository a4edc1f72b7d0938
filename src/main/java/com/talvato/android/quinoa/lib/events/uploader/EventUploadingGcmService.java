/*
 * Runs event uploading as a GcmTaskService task. It reads the testing and forced flags from the
 * task extras and skips the run when no sensor config is loaded. Otherwise it builds an
 * EventUploadingTask with all its collaborators and maps the task's boolean result to a
 * GcmNetworkManager result code. Every run builds a fresh task graph, and initialization and
 * teardown do nothing.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visitannotator.EventFileParser;

import java.util.Random;

public class EventUploadingGcmService extends BaseGcmTaskService {

    public static final String TAG = EventUploadingGcmService.class.getSimpleName();

    /**
     * Returns null instead of a context when the config id is -1 or the user id is null or empty,
     * and that null is passed on to the task unchanged. A built context carries the third-party
     * user id and the advertising id with its limit-tracking flag.
     */
    private AppContext buildAppContext(QuinoaContext quinoaContext, UserDataManager userDataManager) {
        int configId = ConfigProvider.INSTANCE.getConfigId();
        if (configId == -1) {
            tracer.traceWarning("Config is missing");
            return null;
        }

        String userId = userDataManager.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                    userId, ParentEventTypes.VISIT)
                    .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                    .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                    .build();
        } else {
            tracer.traceWarning("User id is missing");
            return null;
        }
    }

    /**
     * Assembles the task's collaborators. The time helper and file utility are shared among the
     * scheduled-service manager, the preparer and the task, so all of them use the same instances.
     */
    EventUploadingTask buildEventUploadingTask(QuinoaContext quinoaContext) {
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        AppContext appContext = buildAppContext(quinoaContext, userDataManager);
        EventItemFileUploaderHttp eventItemFileUploaderHttp = new EventItemFileUploaderHttp(
                new DeviceServices(quinoaContext), new Random(System.currentTimeMillis()));
        FileUtil fileUtil = new FileUtil();
        EventFileParser eventFileParser = new EventFileParser();
        EventUploadingFilePreparer eventUploadingFilePreparer = new EventUploadingFilePreparer(
                quinoaContext, fileUtil, timeHelper, eventFileParser);
        // Built with only the context and the scheduled-service manager, with the other arguments
        // null; it is used only to build the data collection verification below.
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(
                quinoaContext, null, scheduledServiceManager, null, null);

        return new EventUploadingTask(quinoaContext, appContext, scheduledServiceManager, timeHelper,
                fileUtil, eventItemFileUploaderHttp,
                DataCollectionVerificationBuilder.build(quinoaContext, periodicServiceScheduler, null, null, null),
                eventUploadingFilePreparer, GeneralEventLogger.INSTANCE, userDataManager);
    }

    /**
     * Reads the sensor settings from the config singleton and returns null when no status result
     * is loaded.
     */
    SensorConfigSettings loadConfig() {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        //Do nothing
    }

    @Override
    public int runTask(TaskParams taskParams) {
        Bundle bundle = taskParams.getExtras();
        // A missing extras bundle leaves both flags false.
        boolean checkDataCollection = bundle != null && bundle.getBoolean(DataCollectionVerification.EXTRA_TESTING, false);
        boolean forceUpload = bundle != null && bundle.getBoolean(DataCollectionVerification.EXTRA_FORCED, false);
        // Tracing is turned on only for test runs and off otherwise; setEnabled is static, so the
        // setting applies process-wide.
        Tracer.setEnabled(checkDataCollection);
        QuinoaContext quinoaContext = getQuinoaContext();

        SensorConfigSettings sensorConfigSettings = loadConfig();
        if (sensorConfigSettings == null) {
            tracer.trace("No config found event uploading job skipped.");
            // A missing config still reports success to the network manager, not failure.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        EventUploadingTask eventUploadingTask = buildEventUploadingTask(quinoaContext);

        boolean result = eventUploadingTask.doJob(checkDataCollection, forceUpload);
        // Only a false result from the task becomes RESULT_FAILURE.
        return result ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * Tear down any resources used by your task. An example of this is stopping any threads launched in
     * {@link #runTask(TaskParams)}
     */
    @Override
    public void destroyTask() {

    }
}
