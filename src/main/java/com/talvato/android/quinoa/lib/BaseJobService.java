/*
 * Abstract job-scheduler service that runs a subclass's doWork off the main thread and logs start,
 * skip, finish and error events tagged with one run id. onStartJob makes a fresh id, logs the
 * start and passes the parameters to execute on a new thread. execute skips the run when the
 * service controller reports it unavailable, unless the extras request the device-info check.
 * Otherwise it lets the subclass reschedule itself under the legacy scheduler API, then calls
 * doWork. onStopJob logs the stop and returns the subclass's stopWork answer.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.LogDeviceInfoJobEnqueuer;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.jobs.JobLoggingConstants;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;

import java.util.HashMap;
import java.util.UUID;

@TargetApi(21)
public abstract class BaseJobService extends JobService
{
    /**
     * Stays null until onStartJob runs, and each later start replaces it; the worker thread reads
     * the field itself when it logs.
     */
    private String jobRunId; // Used to group logs events for this service run

    protected final Tracer tracer = new Tracer(getClass().getSimpleName());

    /**
     * Runs on the worker thread started by onStartJob; an Exception it throws is logged as a
     * service error and ends the job with no retry requested.
     */
    protected abstract void doWork(JobParameters params);
    /**
     * Its return value is what onStopJob hands back to the system, which under the JobService
     * contract says whether to retry the job.
     */
    protected abstract boolean stopWork(JobParameters params);
    /**
     * Called only when the legacy scheduler API is in use, and before doWork.
     */
    protected abstract void rescheduleSelf(JobParameters params);

    /**
     * Builds the attribute map for one event; a null jobId or errorMessage goes into the HashMap
     * as a null value. A logging Exception goes to the platform log instead of aborting the job.
     */
    private void logRecord(EventTypes eventType, String method, String jobId, String errorMessage)
    {
        try
        {
            HashMap<String, String> attributesMap = new HashMap<>();
            attributesMap.put(JobLoggingConstants.KEY_JOBTYPE, JobLoggingConstants.JOB_SERVICE_JOB_TYPE);
            attributesMap.put(JobLoggingConstants.KEY_JOBRUN, jobId);
            attributesMap.put(JobLoggingConstants.KEY_ERROR, errorMessage);
            getGeneralEventLogger().logNoLoc(eventType, getClass(), method, attributesMap);
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    /**
     * Creates a periodic service scheduler for the current QuinoaContext.
     */
    public PeriodicServiceScheduler createPeriodicServiceScheduler()
    {
        return PeriodicServiceSchedulerBuilder.build(getQuinoaContext());
    }

    void execute(JobParameters params)
    {
        try
        {
            ServiceController controller = getServiceController(getQuinoaContext());
            // Both conditions must hold to skip: a job whose extras carry the device-info key runs
            // even when the controller says the service is unavailable.
            if (!controller.serviceIsAvailableForRunning() && !params.getExtras().containsKey(LogDeviceInfoJobEnqueuer.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE))
            {
                logRecord(EventTypes.SERVICE_SKIP, "execute", jobRunId, null);
                // false reports the job done with no retry requested.
                jobFinished(params, false);
                tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                return;
            }

            // With the legacy job scheduler API the service schedules its own next run.
            SenseJobScheduler jobScheduler = SenseJobScheduler.buildForPeriodicServices(getQuinoaContext());
            if (jobScheduler.shouldUseLegacyJobSchedulerApi())
            {
                // Runs before doWork, so the next run is already scheduled if doWork throws.
                rescheduleSelf(params);
            }

            doWork(params);

            // Reached only when doWork returns normally; on this path execute does not call
            // jobFinished itself.
            logRecord(EventTypes.SERVICE_FINISH, "execute", jobRunId, null);
        }
        catch (IncompatibleClassChangeError e)
        {
            // IncompatibleClassChangeError is an Error, so the Exception catch below would not see
            // it; it is wrapped in an Exception for the tracer.
            logRecord(EventTypes.SERVICE_ERROR, "execute", jobRunId, e.getMessage());
            tracer.traceError(new Exception(e));
            jobFinished(params, false);
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "execute", jobRunId, e.getMessage());
            tracer.traceError(e);
            jobFinished(params, false);
        }
    }

    String generateJobId()
    {
        return UUID.randomUUID().toString();
    }

    public GeneralEventLogger getGeneralEventLogger()
    {
        return GeneralEventLogger.INSTANCE;
    }

    public QuinoaContext getQuinoaContext()
    {
        // Builds a new context on each call, so execute works with two separate instances.
        return new QuinoaContext(getApplicationContext());
    }

    public ServiceController getServiceController(QuinoaContext quinoaContext)
    {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    void initSense360()
    {
        Sense360Internal.init(getApplicationContext());
    }

    public SensorConfigSettings loadConfig()
    {
        final ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return (configSettingsStatusResult != null) ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    /**
     * Lets subclasses record the outcome of their work under the method name doWork, tagged with
     * the current run id and a null error.
     */
    public void logResultRecord(boolean success)
    {
        try
        {
            HashMap<String, String> attributesMap = new HashMap<>();
            attributesMap.put(JobLoggingConstants.KEY_JOBTYPE, JobLoggingConstants.JOB_SERVICE_JOB_TYPE);
            attributesMap.put(JobLoggingConstants.KEY_JOBRUN, jobRunId);
            attributesMap.put(JobLoggingConstants.KEY_ERROR, null);
            attributesMap.put(JobLoggingConstants.KEY_SUCCESS, Boolean.toString(success));
            getGeneralEventLogger().logNoLoc(EventTypes.SERVICE_RESULT, getClass(), "doWork", attributesMap);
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

        try
        {
            // A failure here is only traced; the service is still created and later callbacks
            // proceed.
            initSense360();
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        tracer.trace("onStartJob");

        try
        {
            jobRunId = generateJobId();
            logRecord(EventTypes.SERVICE_START, "onStartJob", jobRunId, null);

            // Run the work on a dedicated thread instead of the main thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    execute(params);
                }
            }).start();

            // true tells the system the work continues after this method returns, on the thread
            // just started.
            return true;
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onStartJob", jobRunId, e.getMessage());
            tracer.traceError(e);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        tracer.trace("onStopJob");

        try
        {
            logRecord(EventTypes.SERVICE_DESTROY, "onStopJob", jobRunId, null);
            // The stop event is logged before the subclass is asked to stop.
            return stopWork(params);
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onStopJob", jobRunId, e.getMessage());
            tracer.traceError(e);
            return false;
        }
    }

    // This is only a setter and should only be used for unit testing!
    void setJobRunIdForTesting(String jobRunId)
    {
        this.jobRunId = jobRunId;
    }

}
