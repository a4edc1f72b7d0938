/*
 * String constants naming the two job types, plus the keys that record a job's type, run id, error
 * message and success flag.
 */
package com.talvato.android.quinoa.lib.jobs;

public final class JobLoggingConstants {

    private JobLoggingConstants() {
        // Prevents instantiation
    }

    public static final String JOB_SERVICE_JOB_TYPE = "JobService";
    public static final String GCM_JOB_TYPE = "GcmTask";

    public static final String KEY_JOBTYPE = "job_type";
    public static final String KEY_JOBRUN = "job_run_id";
    public static final String KEY_ERROR = "error_message";
    public static final String KEY_SUCCESS = "success";

}
