/*
 * Stand-in for Google Play services (play-services-tasks): the result of a call to a Play services
 * client. The stand-in's clients do their work at once, so every Task they return is already
 * complete, with a result or with the exception that made it fail.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /**
     * Calls the listener if this task failed; a task that succeeded never calls it.
     */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
