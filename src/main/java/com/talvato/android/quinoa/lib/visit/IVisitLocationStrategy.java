package com.talvato.android.quinoa.lib.visit;

/**
 * Interface that defines methods used when updating for visit locations
 */

public interface IVisitLocationStrategy {

    /**
     * Restarts periodic updates for this strategy
     * @param visitLocationRequest the visit location request with the intervals, etc.
     */
    void restartPeriodicUpdates(final VisitLocationRequest visitLocationRequest);

    /**
     * Requests a single update for this strategy
     * @param delay the delay in milliseconds
     * @param accuracy the required accuracy for the request
     * @param detectType the detect type
     * @param visitType the visit type
     */
    void requestSingleImmediateUpdate(final long delay, final long accuracy, DetectType detectType, VisitType visitType);

    /**
     * Cancels all pending updates
     */
    void cancelAllPendingUpdates();
}
