/*
 * Runs event uploading as a JobScheduler job. doWork reads the testing and forced flags and skips
 * the run when no config loads. Otherwise it builds an EventUploadingTask, runs it synchronously,
 * logs the result and calls jobFinished. Neither jobFinished nor stopWork asks the job system for
 * a retry, and rescheduleSelf goes through the periodic scheduler.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import android.app.job.JobParameters;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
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

public class EventUploadingJobService extends BaseJobService {

    /**
     * Returns null when the config id is -1 or the user id is missing, and the task receives that
     * null as is.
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
     * Shares one time helper and one file utility among the scheduled-service manager, the
     * preparer and the task.
     */
    public EventUploadingTask buildEventUploadingTask(QuinoaContext quinoaContext) {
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
        // Only the context and the scheduled-service manager are supplied; this scheduler is used
        // only by the data collection verification.
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(
                quinoaContext, null, scheduledServiceManager, null, null);

        return new EventUploadingTask(quinoaContext, appContext, scheduledServiceManager, timeHelper,
                fileUtil, eventItemFileUploaderHttp,
                DataCollectionVerificationBuilder.build(quinoaContext, periodicServiceScheduler, null, null, null),
                eventUploadingFilePreparer, GeneralEventLogger.INSTANCE, userDataManager);
    }

    @Override
    protected void doWork(JobParameters jobParameters) {
        PersistableBundle extras = jobParameters.getExtras();
        // Both flags default to false when they are absent from the extras.
        boolean checkDataCollection = extras.getBoolean(DataCollectionVerification.EXTRA_TESTING, false);
        boolean forceUpload = extras.getBoolean(DataCollectionVerification.EXTRA_FORCED, false);

        // Tracing is enabled process-wide only for testing runs.
        Tracer.setEnabled(checkDataCollection);

        if (loadConfig() == null) {
            tracer.trace("No config found event uploading job skipped.");
            // A skipped run is logged as a failed result, whereas the GCM service reports success
            // in the same case.
            logResultRecord(false);
            // Passing false means the job system will not reschedule this run.
            jobFinished(jobParameters, false);
            return;
        }

        EventUploadingTask eventUploadingTask = buildEventUploadingTask(getQuinoaContext());
        boolean result = eventUploadingTask.doJob(checkDataCollection, forceUpload);
        // The result is only logged; jobFinished below is told not to reschedule even when the
        // upload failed.
        logResultRecord(result);

        jobFinished(jobParameters, false);
    }

    @Override
    protected boolean stopWork(JobParameters jobParameters) {
        // Returning false tells JobScheduler not to retry the job after it is stopped.
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters jobParameters) {
        // Goes through the periodic scheduler to set up the next event upload.
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler();
        periodicServiceScheduler.scheduleEventUploading();
    }
}
