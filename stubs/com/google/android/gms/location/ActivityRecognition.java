/*
 * Stand-in for Google Play services (play-services-location): the entry point of activity
 * recognition.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
