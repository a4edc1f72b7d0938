/*
 * Runs the error upload as a GCM Network Manager task. Each runTask call builds a fresh
 * ErrorUploadingTask from new managers and the base class's context and tracer, then runs it to
 * completion on the calling thread.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

public class ErrorUploadingGcmService extends BaseGcmTaskService
{
    /**
     * ErrorUploadingTask saves its last execution time under this tag, so runs started by this
     * service and by the job service are recorded under one key.
     */
    public static final String TAG = ErrorUploadingGcmService.class.getSimpleName();

    ErrorManager getErrorManager(final QuinoaContext context)
    {
        return new ErrorManager(context);
    }

    /**
     * Dependencies are rebuilt on every call, so this service keeps nothing between runs.
     */
    ErrorUploadingTask getErrorUploadingTask()
    {
        return new ErrorUploadingTask(getErrorManager(getQuinoaContext()), new DeviceServices(getQuinoaContext()),
                getUserDataManager(getQuinoaContext()), tracer, getScheduledServiceManager(getQuinoaContext()), getQuinoaContext());
    }

    ScheduledServiceManager getScheduledServiceManager(QuinoaContext context)
    {
        return new ScheduledServiceManager(context, new TimeHelper());
    }

    @Override
    public void initializeTask(final QuinoaContext context)
    {

    }

    @Override
    public int runTask(final TaskParams taskParams)
    {
        final ErrorUploadingTask errorUploadingTask = getErrorUploadingTask();
        errorUploadingTask.uploadErrors();
        // Success is returned even when nothing was sent.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void destroyTask()
    {

    }
}
