/*
 * JobScheduler counterpart of the GCM uploader. doWork reads the testing flag from the job extras,
 * uploads stored events synchronously with a freshly built task and then finishes the job without
 * a retry request. rescheduleSelf delegates to the periodic scheduler's upload schedule.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Job service to upload notification events
 */
public class NotificationEventUploaderJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters jobParameters) {
        PersistableBundle extras = jobParameters.getExtras();
        // The flag defaults to false when the extras lack the testing key.
        boolean verification = extras.getBoolean(DataCollectionVerification.EXTRA_TESTING, false);

        getNotificationEventUploaderTask().uploadNotificationEvents(verification);
        jobFinished(jobParameters, false);
    }

    @Override
    protected boolean stopWork(JobParameters jobParameters) {
        return false;
    }

    @Override
    protected void rescheduleSelf(JobParameters params) {
        createPeriodicServiceScheduler().scheduleNotificationUploading();
    }

    /**
     * Same wiring as the GCM service: the interceptor-equipped client is created with the user id
     * read when this method runs.
     */
    NotificationEventUploaderTask getNotificationEventUploaderTask() {
        UserDataManager userDataManager = new UserDataManager(getQuinoaContext());
        return new NotificationEventUploaderTask(
                getQuinoaContext(),
                userDataManager,
                new QuinoaNotificationEventsManager(getQuinoaContext()),
                new HttpExceptionHandler(),
                NotificationEventUploaderTask.getOkHttpClient(getQuinoaContext(), userDataManager.getUserId())
        );
    }
}
