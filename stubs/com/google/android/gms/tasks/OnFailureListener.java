/*
 * Stand-in for Google Play services (play-services-tasks): the failure listener of a Task.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
