/*
 * Runs the same error upload as a job: doWork builds an ErrorUploadingTask from new managers on
 * each run, uploads synchronously, then ends the job. Rescheduling goes through the periodic
 * scheduler's error-uploading entry, not through the job result.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ErrorUploadingJobService extends BaseJobService
{

    @Override
    protected void doWork(JobParameters params)
    {
        ErrorUploadingTask uploadingTask = getUploadTask();
        uploadingTask.uploadErrors();
        // Passing false asks the job system not to reschedule this run, even when some errors were
        // not sent; those stay stored for the next scheduled run.
        jobFinished(params, false);
    }

    ErrorUploadingTask getUploadTask()
    {
        return new ErrorUploadingTask(new ErrorManager(getQuinoaContext()),
                new DeviceServices(getQuinoaContext()),
                new UserDataManager(getQuinoaContext()), tracer,
                new ScheduledServiceManager(getQuinoaContext(), new TimeHelper()),
                getQuinoaContext());
    }

    @Override
    protected void rescheduleSelf(JobParameters params)
    {
        createPeriodicServiceScheduler().scheduleErrorUploading();
    }

    @Override
    protected boolean stopWork(JobParameters params)
    {
        return false;
    }

}
