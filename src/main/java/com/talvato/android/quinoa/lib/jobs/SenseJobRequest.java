/*
 * Immutable description of one schedulable job. It carries both a JobScheduler service class and a
 * GCM task service class, so SenseJobScheduler can use whichever backend the device supports.
 * Equality and hashing cover every field.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.os.Bundle;

import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.TimeConstants;

/**
 * A class that stores information required to setup a schedulable job.
 */
public class SenseJobRequest {

    /**
     * Repeat interval in seconds. The single GCM requests built by SenseJobScheduler use 0.
     */
    private final long intervalSecs;
    /**
     * Passed to the GCM task builders as their update-current flag. The JobScheduler paths in
     * SenseJobScheduler do not read it.
     */
    private final boolean updateCurrent;
    /**
     * Either service class may be null. SenseJobScheduler leaves this one null for single GCM
     * tasks.
     */
    private final Class<? extends BaseJobService> jobServiceClass;
    private final Class<? extends BaseGcmTaskService> gcmTaskServiceClass;
    private final String tag;
    private final boolean requiresNetwork;
    private final boolean requiresCharging;
    /**
     * Extras handed to the service. The JobScheduler paths convert them to a PersistableBundle
     * first.
     */
    private final Bundle bundle;

    public SenseJobRequest(long intervalSecs, boolean updateCurrent, Class<? extends BaseJobService> jobServiceClass, Class<? extends BaseGcmTaskService> gcmTaskServiceClass,
                           String tag, boolean requiresNetwork, boolean requiresCharging, Bundle bundle) {
        this.intervalSecs = intervalSecs;
        this.updateCurrent = updateCurrent;
        this.jobServiceClass = jobServiceClass;
        this.gcmTaskServiceClass = gcmTaskServiceClass;
        this.tag = tag;
        this.requiresNetwork = requiresNetwork;
        this.requiresCharging = requiresCharging;
        this.bundle = bundle;
    }

    /**
     * Compares all eight fields and treats two nulls as equal. Bundle does not override equals, so
     * requests holding different Bundle instances with the same contents are unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof SenseJobRequest)) {
            return false;
        }
        final SenseJobRequest that = (SenseJobRequest) o;
        if(intervalSecs != that.intervalSecs) {
            return false;
        }
        if(updateCurrent != that.updateCurrent) {
            return false;
        }
        if(requiresNetwork != that.requiresNetwork) {
            return false;
        }
        if(requiresCharging != that.requiresCharging) {
            return false;
        }
        if(jobServiceClass != null ? !jobServiceClass.equals(that.jobServiceClass) : that.jobServiceClass != null) {
            return false;
        }
        if(gcmTaskServiceClass != null ? !gcmTaskServiceClass.equals(that.gcmTaskServiceClass) : that.gcmTaskServiceClass != null) {
            return false;
        }
        if(tag != null ? !tag.equals(that.tag) : that.tag != null) {
            return false;
        }
        return bundle != null ? bundle.equals(that.bundle) : that.bundle == null;

    }

    public Bundle getBundle() {
        return bundle;
    }

    public Class<? extends BaseGcmTaskService> getGcmTaskServiceClass() {
        return gcmTaskServiceClass;
    }

    /**
     * Interval in milliseconds, used by SenseJobScheduler as the JobScheduler period, deadline and
     * latency base.
     */
    long getIntervalMs() {
        return TimeConstants.MILLISECOND.fromSeconds(getIntervalSecs());
    }

    public long getIntervalSecs() {
        return intervalSecs;
    }

    public Class<? extends BaseJobService> getJobServiceClass() {
        return jobServiceClass;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Uses the same fields as equals, so equal requests hash alike. The long interval is folded
     * into an int by XOR of its high and low 32 bits; 3600 stays 3600 because its high half is 0.
     */
    @Override
    public int hashCode() {
        int result = (int)(intervalSecs ^ (intervalSecs >>> 32));
        result = 31 * result + (updateCurrent ? 1 : 0);
        result = 31 * result + (jobServiceClass != null ? jobServiceClass.hashCode() : 0);
        result = 31 * result + (gcmTaskServiceClass != null ? gcmTaskServiceClass.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (requiresNetwork ? 1 : 0);
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (bundle != null ? bundle.hashCode() : 0);
        return result;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public boolean requiresCharging() {
        return requiresCharging;
    }

    public boolean requiresNetwork() {
        return requiresNetwork;
    }

    @Override
    public String toString() {
        return "SenseJobRequest{"
            + "intervalSecs=" + intervalSecs
            + ", updateCurrent=" + updateCurrent
            + ", jobServiceClass=" + jobServiceClass
            + ", gcmTaskServiceClass=" + gcmTaskServiceClass
            + ", tag='" + tag + '\''
            + ", requiresNetwork=" + requiresNetwork
            + ", requiresCharging=" + requiresCharging
            + ", bundle=" + bundle
            + '}';
    }
}
