package com.talvato.android.quinoa.lib.visit;

/**
 * Interface that defines methods used to notify about visits
 */

public interface IVisitNotifier {
    /**
     * Performs the visit notify
     * @param notifyVisitRequest notify request
     */
    void notify(final NotifyVisitRequest notifyVisitRequest);

    /**
     * Stops the running task.
     */
    void stop();
}
