/*
 * Stand-in for Google Play services (play-services-gcm, which no registry serves): the tag and
 * extras of the task that a GcmTaskService is asked to run.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
