/*
 * Receives the outcome of a location pull: a result or unavailability.
 */
package com.talvato.android.quinoa.lib.verification;

public interface ILocationPullerCallback {

    void onLocationResult(boolean locationAvailable);

    void onLocationUnavailability();
}
