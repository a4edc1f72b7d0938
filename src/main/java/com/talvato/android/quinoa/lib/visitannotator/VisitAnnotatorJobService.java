/*
 * Runs the same visit annotation pass as the GCM task, but as a platform JobService. doWork holds
 * the monitor of the shared event-files lock object for the whole run and skips the work when
 * there is no sensor config. Otherwise it builds the manager and task, logs the result and
 * finishes the job without asking the system to retry. rescheduleSelf books the next periodic run,
 * except in data collection verification mode.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingTask;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class VisitAnnotatorJobService extends BaseJobService {

    public static final String TAG = VisitAnnotatorJobService.class.getSimpleName();

    @Override
    protected void doWork(JobParameters jobParams) {

        // Synchronizing on the object the uploader also uses keeps this run from overlapping other
        // code that synchronizes on it; VisitAnnotatorTask separately takes the lock itself and
        // skips the run when it is already locked.
        synchronized (EventUploadingTask.EVENT_FILES_LOCK) {

            boolean isDataCollectionVerification = jobParams.getExtras().getBoolean(DataCollectionVerification.EXTRA_TESTING, false);
            Tracer.setEnabled(isDataCollectionVerification);

            QuinoaContext quinoaContext = getQuinoaContext();
            SensorConfigSettings sensorConfigSettings = loadConfig();

            // Unlike the GCM service, a missing config is logged as a failed result here before
            // the job is finished.
            if (sensorConfigSettings == null) {
                logResultRecord(false);
                tracer.trace("No config found visit annotating job skipped.");
                jobFinished(jobParams, false);
                return;
            }

            UserDataManager userDataManager = getUserDataManager(quinoaContext);

            AppContext appContext = getApplicationContext(quinoaContext, sensorConfigSettings, userDataManager);

            VisitAnnotatorManager visitAnnotatorManager
                    = VisitAnnotatorManager.build(
                            quinoaContext,
                            new GenericEventItemSource(appContext, TAG),
                            userDataManager);

            // A fresh scheduler is created for this run; in verification mode the task uses it to
            // start uploading at once.
            boolean success = getVisitAnnotatorTask(quinoaContext, visitAnnotatorManager, createPeriodicServiceScheduler()).doJob(isDataCollectionVerification);

            // The logged result is false both when annotation fails and when the lock was already
            // held.
            logResultRecord(success);

            // the job is finished and does not need to be rescheduled
            jobFinished(jobParams, false);
        }
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        // the job is not rescheduled when stopped
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters jobParams) {
        // Verification runs are one-off, so only normal runs book the next periodic visit
        // annotation.
        boolean isDataCollectionVerification = jobParams.getExtras().getBoolean(DataCollectionVerification.EXTRA_TESTING, false);

        if (!isDataCollectionVerification) {
            createPeriodicServiceScheduler().scheduleVisitAnnotating();
        }
    }

    AppContext getApplicationContext(QuinoaContext context, SensorConfigSettings sensorConfigSettings, UserDataManager userDataManager) {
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

    /**
     * A new UserDataManager is made for each run, in its own method so it can be replaced.
     */
    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    /**
     * The task saves its run times under VisitAnnotatorGcmService.TAG, so this service and the GCM
     * service update the same records.
     */
    VisitAnnotatorTask getVisitAnnotatorTask(QuinoaContext context, VisitAnnotatorManager visitAnnotatorManager, PeriodicServiceScheduler periodicServiceScheduler) {
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(context, new TimeHelper());
        return new VisitAnnotatorTask(
                visitAnnotatorManager,
                DataCollectionVerificationBuilder.build(context),
                new EventItemFileDirectory(context.getEventDirectory(EventItemTypes.REGULAR)),
                periodicServiceScheduler,
                scheduledServiceManager);
    }
}
