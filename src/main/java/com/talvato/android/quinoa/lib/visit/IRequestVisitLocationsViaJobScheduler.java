package com.talvato.android.quinoa.lib.visit;

/**
 * The contract has no start method, only attaching the sensor controller, stopping updates and
 * finishing.
 */
public interface IRequestVisitLocationsViaJobScheduler {

    /**
     * Set the sensor controller
     *
     * @param postVisitSensorsController the controller to be set
     */
    void setSensorController(PostVisitSensorsController postVisitSensorsController);

    /**
     * Stops updating for location updates
     */
    void stopLocationUpdates();

    /**
     * Finishes this strategy
     */
    void finish();
}
