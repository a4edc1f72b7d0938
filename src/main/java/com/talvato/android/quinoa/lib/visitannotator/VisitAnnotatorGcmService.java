/*
 * Runs the visit annotation pass as a Google Play services GCM network task. runTask reads the
 * verification flag from the task extras and loads the sensor config. When a config exists, it
 * builds the app context, a VisitAnnotatorManager and a VisitAnnotatorTask, then turns the task's
 * boolean result into a GcmNetworkManager result code. Each dependency comes from its own
 * package-private method, so a subclass in this package can replace it.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class VisitAnnotatorGcmService extends BaseGcmTaskService {

    public static final String TAG = VisitAnnotatorGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // Nothing to do
    }

    @Override
    public void destroyTask() {
        // Nothing to do
    }

    @Override
    public int runTask(TaskParams taskParams) {

        // Starts as success and is lowered to failure only when the annotation job reports false;
        // the missing-config path returns it unchanged.
        int gcmResult = GcmNetworkManager.RESULT_SUCCESS;

        Bundle bundle = taskParams.getExtras();
        // A task scheduled without extras has a null bundle, which is read as a normal run rather
        // than a verification run.
        boolean isDataCollectionVerification = bundle != null && bundle.getBoolean(DataCollectionVerification.EXTRA_TESTING, false);
        // Called on every run with the current flag, so tracing follows this run whether it was on
        // or off before.
        Tracer.setEnabled(isDataCollectionVerification);

        QuinoaContext quinoaContext = getQuinoaContext();
        SensorConfigSettings sensorConfigSettings = loadConfig();

        // Without sensor config there is no config id for the app context, so the job is skipped
        // yet reported as success rather than as a failed run.
        if (sensorConfigSettings == null) {
            tracer.trace("No config found visit annotating job skipped.");
            return gcmResult;
        }

        UserDataManager userDataManager = getUserDataManager(quinoaContext);

        AppContext appContext = getApplicationContext(quinoaContext, sensorConfigSettings, userDataManager);

        // Events the annotators add are tagged with a source built from this app context and this
        // service's TAG.
        VisitAnnotatorManager visitAnnotatorManager
                = VisitAnnotatorManager.build(
                        quinoaContext,
                        new GenericEventItemSource(appContext, TAG),
                        userDataManager);

        PeriodicServiceScheduler periodicServiceScheduler =  createPeriodicServiceScheduler(quinoaContext);

        // doJob returns false without annotating when the shared event-files lock is already held,
        // and that is reported as a failure here.
        boolean success = getVisitAnnotatorTask(quinoaContext, visitAnnotatorManager, periodicServiceScheduler).doJob(isDataCollectionVerification);

        if (!success) {
            gcmResult = GcmNetworkManager.RESULT_FAILURE;
        }

        return gcmResult;
    }

    /**
     * Returns null when the provider has no status result or the result has no sensor settings;
     * runTask treats both as a skip.
     */
    SensorConfigSettings loadConfig() {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    VisitAnnotatorTask getVisitAnnotatorTask(QuinoaContext context, VisitAnnotatorManager visitAnnotatorManager, PeriodicServiceScheduler periodicServiceScheduler) {
        // The task stores its last run and last successful run times through this manager.
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(context, new TimeHelper());
        return new VisitAnnotatorTask(
                visitAnnotatorManager,
                DataCollectionVerificationBuilder.build(context),
                new EventItemFileDirectory(context.getEventDirectory(EventItemTypes.REGULAR)),
                periodicServiceScheduler,
                scheduledServiceManager);
    }

    AppContext getApplicationContext(QuinoaContext context, SensorConfigSettings sensorConfigSettings, UserDataManager userDataManager) {
        // The context has VISIT as parent event type and carries the config id, app id and
        // version, user id, third-party user id, and the ad id with its limit-ad-tracking setting.
        return new AppContext.Builder(
                sensorConfigSettings.getConfigId(),
                context.getAppId(),
                context.getAppVersion(),
                userDataManager.getUserId(),
                ParentEventTypes.VISIT)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }
}
