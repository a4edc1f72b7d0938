/*
 * Stand-in for Google Play services (play-services-location): the activities detected at one time.
 * A delivery to a PendingIntent carries it in the intent's extras, where hasResult/extractResult
 * find it.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult {

    private static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    private static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCES";
    private static final String EXTRA_TIME = "com.google.android.gms.location.EXTRA_ACTIVITY_TIME";
    private static final String EXTRA_ELAPSED_REALTIME = "com.google.android.gms.location.EXTRA_ACTIVITY_ELAPSED_REALTIME";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * @param time                  when the activities were detected, in epoch milliseconds
     * @param elapsedRealtimeMillis the same moment on the elapsed-realtime clock
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        // An empty list is accepted here, unlike in Play services, which requires at least one
        // detected activity.
        this.probableActivities = Collections.unmodifiableList(new ArrayList<>(probableActivities));
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    /**
     * The result that a delivery put into the intent, or null when it holds none.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0),
                intent.getLongExtra(EXTRA_ELAPSED_REALTIME, 0));
    }

    /**
     * The confidence given to the activity type, or 0 when it was not detected.
     */
    public int getActivityConfidence(int activityType) {
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == activityType) {
                return activity.getConfidence();
            }
        }
        return 0;
    }

    public long getTime() {
        return time;
    }

    void putInto(Intent intent) {
        int[] types = new int[probableActivities.size()];
        int[] confidences = new int[probableActivities.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = probableActivities.get(i).getType();
            confidences[i] = probableActivities.get(i).getConfidence();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
        intent.putExtra(EXTRA_TIME, time);
        intent.putExtra(EXTRA_ELAPSED_REALTIME, elapsedRealtimeMillis);
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
