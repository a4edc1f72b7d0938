/*
 * Runs subclass tasks from the GCM network scheduler only while the service controller reports the
 * SDK available, logging start, finish, skip, error and result events without location, tagged
 * with a random job-run id. The scheduler enters through onRunTask, which holds the service's own
 * lock for the whole run. An ACTION_INSTANT_RUN intent skips the scheduler: the extras go to a
 * WorkerAsyncTask, which takes the same lock, builds its own TaskParams, runs the task and stops
 * the service for that start id. onInitializeTasks calls initializeTask only when the SDK is
 * available.
 */
package com.talvato.android.quinoa.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.LogDeviceInfoJobEnqueuer;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.jobs.JobLoggingConstants;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseGcmTaskService extends GcmTaskService
{
    /**
     * Intent action that runs the task right away on a worker thread
     */
    public static final String ACTION_INSTANT_RUN = "action_instant_run";

    protected final Tracer tracer;

    /**
     * Id of the most recent onRunTask run, written inside the synchronized block and read by
     * logResultRecord and by the error logging in onRunTask.
     */
    private String jobRunId;

    public BaseGcmTaskService()
    {
        this.tracer = new Tracer(this.getClass().getSimpleName());
    }

    /**
     * Sends the job type, the run id and an optional error message; a null message is stored as a
     * null map value. Any failure goes to the Android log instead of being thrown, so a logging
     * problem never aborts a task run.
     */
    private void logRecord(EventTypes eventType, String logMethod, String loggingJobRunId, String exceptionMessage)
    {
        try
        {
            Map<String, String> additionalProperties = new HashMap<>();
            additionalProperties.put(JobLoggingConstants.KEY_JOBTYPE, JobLoggingConstants.GCM_JOB_TYPE);
            additionalProperties.put(JobLoggingConstants.KEY_JOBRUN, loggingJobRunId);
            additionalProperties.put(JobLoggingConstants.KEY_ERROR, exceptionMessage);
            getGeneralEventLogger().logNoLoc(eventType, getClass(), logMethod, additionalProperties);
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    /** Generates a job id to reference logs with a particular job */
    String generateJobId()
    {
        // A random UUID per run, so events from different runs of the same service can be told
        // apart.
        return UUID.randomUUID().toString();
    }

    public GeneralEventLogger getGeneralEventLogger()
    {
        return GeneralEventLogger.INSTANCE;
    }

    public QuinoaContext getQuinoaContext()
    {
        return new QuinoaContext(getApplicationContext());
    }

    ServiceController getServiceController(QuinoaContext quinoaContext)
    {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext)
    {
        return new UserDataManager(quinoaContext);
    }

    void initSense360()
    {
        Sense360Internal.init(getApplicationContext());
    }

    /**
     * Takes the run id from the jobRunId field rather than a parameter, and records success as the
     * string "true" or "false".
     */
    void logResultRecord(boolean isSuccess)
    {
        try
        {
            Map<String, String> additionalProperties = new HashMap<>();
            additionalProperties.put(JobLoggingConstants.KEY_JOBTYPE, JobLoggingConstants.GCM_JOB_TYPE);
            additionalProperties.put(JobLoggingConstants.KEY_JOBRUN, jobRunId);
            additionalProperties.put(JobLoggingConstants.KEY_ERROR, null);
            additionalProperties.put(JobLoggingConstants.KEY_SUCCESS, Boolean.toString(isSuccess));
            getGeneralEventLogger().logNoLoc(EventTypes.SERVICE_RESULT, getClass(), "onRunTask", additionalProperties);
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A failed Sense360 init is only traced, so the service is still created and later
        // availability checks decide whether tasks run.
        try
        {
            initSense360();
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    @Override
    public void onDestroy()
    {
        // The finally block makes sure super.onDestroy runs even when the subclass's destroyTask
        // throws.
        try
        {
            destroyTask();
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
        finally
        {
            super.onDestroy();
        }
    }

    @Override
    public void onInitializeTasks()
    {
        // The superclass is called first. Subclasses reschedule their work through initializeTask
        // only when the controller reports the SDK available; otherwise nothing is rescheduled.
        super.onInitializeTasks();
        try
        {
            QuinoaContext quinoaContext = getQuinoaContext();
            ServiceController serviceController = getServiceController(quinoaContext);
            if (serviceController.serviceIsAvailableForRunning())
            {
                tracer.trace("Reinitializing task: Sense360 service is available for running");
                initializeTask(quinoaContext);
            }
            else
            {
                tracer.trace("NOT reinitializing task: Sense360 service is NOT available for running.");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams)
    {
        try
        {
            tracer.trace("onRunTask");
            // Locks on the service instance, the same monitor WorkerAsyncTask uses, so a scheduled
            // run and an instant run never execute runTask at the same time.
            synchronized (this)
            {
                // The id is kept in a local as well as the field, so the start, finish and skip
                // events of this run all carry the same id.
                String loggingJobRunId = generateJobId();
                jobRunId = loggingJobRunId;

                logRecord(EventTypes.SERVICE_START, "onRunTask", loggingJobRunId, null);
                ServiceController serviceController = getServiceController(getQuinoaContext());
                // A task whose getTag() contains this name runs even when the SDK is not available.
                if (serviceController.serviceIsAvailableForRunning() || taskParams.getTag().contains(LogDeviceInfoJobEnqueuer.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE))
                {
                    int onRunTaskResult = runTask(taskParams);
                    // Any code other than RESULT_SUCCESS, for example a reschedule, is logged as
                    // not successful, but the subclass's code is still returned unchanged.
                    logResultRecord(onRunTaskResult == GcmNetworkManager.RESULT_SUCCESS);
                    logRecord(EventTypes.SERVICE_FINISH, "onRunTask", loggingJobRunId, null);
                    return onRunTaskResult;
                }
                else
                {
                    // A skipped run falls through to return RESULT_FAILURE.
                    logRecord(EventTypes.SERVICE_SKIP, "onRunTask", loggingJobRunId, null);
                    tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                }
            }
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, e.getMessage());
            tracer.traceError(e);
        }
        catch (IncompatibleClassChangeError e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, e.getMessage());
            tracer.traceError(new Exception(e));
        }
        // Reached after a skip or after either caught failure.
        return GcmNetworkManager.RESULT_FAILURE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent there is nothing to run, so the service stops itself for this start
        // id and asks not to be restarted.
        if (intent == null)
        {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // An instant run returns START_NOT_STICKY because the worker task stops the service
        // itself; every other action goes to GcmTaskService's own handling.
        if (ACTION_INSTANT_RUN.equals(action))
        {
            runOnWorkerThread(intent.getExtras(), startId);
            return START_NOT_STICKY;
        }
        else
        {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    void runOnWorkerThread(Bundle extras, int startId)
    {
        // our class name is used as the task tag
        String className = getClass().getSimpleName();
        // The task tag passed to runTask is the subclass's simple class name; AsyncTask.execute
        // queues the task on the shared serial executor.
        new WorkerAsyncTask(extras, startId, className, this).execute();
    }

    void setJobRunIdForTesting(String jobRunId)
    {
        this.jobRunId = jobRunId;
    }

    public abstract void destroyTask();

    public abstract void initializeTask(QuinoaContext quinoaContext);

    public abstract int runTask(TaskParams taskParams);

    /**
     * Holds the service through a WeakReference, so a queued task does not keep a destroyed
     * service alive.
     */
    private static class WorkerAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private final Tracer tracer = new Tracer(WorkerAsyncTask.class.getSimpleName());
        private final Bundle bundle;
        private final int startId;
        private final String tag;
        private final WeakReference<BaseGcmTaskService> baseGcmTaskServiceRef;

        WorkerAsyncTask(Bundle extras, int startId, String tag, BaseGcmTaskService baseGcmTaskService)
        {
            this.bundle = extras;
            this.startId = startId;
            this.tag = tag;
            this.baseGcmTaskServiceRef = new WeakReference<>(baseGcmTaskService);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            BaseGcmTaskService baseGcmTaskService = baseGcmTaskServiceRef.get();
            // The service was destroyed and collected before this task ran: nothing to run or stop.
            if (baseGcmTaskService == null)
            {
                return null;
            }
            try
            {
                // Same lock as onRunTask. The availability check is repeated here because this
                // path never passes through onRunTask.
                synchronized (baseGcmTaskService)
                {
                    ServiceController serviceController = baseGcmTaskService.getServiceController(baseGcmTaskService.getQuinoaContext());
                    if (serviceController.serviceIsAvailableForRunning())
                    {
                        TaskParams taskParams = new TaskParams(tag, bundle);
                        // The result code of runTask is ignored, and no start, finish or result
                        // events are logged on this path.
                        baseGcmTaskService.runTask(taskParams);
                    }
                    else
                    {
                        tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                    }
                }
            }
            catch (Exception e)
            {
                tracer.traceError(e);
            }
            catch (IncompatibleClassChangeError e)
            {
                tracer.traceError(new Exception(e));
            }
            finally
            {
                // Runs even after an error. stopSelf(startId) stops the service only if startId is
                // its most recent start, so later instant runs are not cut short.
                baseGcmTaskService.stopSelf(startId);
            }
            return null;
        }
    }
}
