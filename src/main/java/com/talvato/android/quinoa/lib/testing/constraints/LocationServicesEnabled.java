package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.DeviceServices;

/**
 * Location services are turned on.
 */
public class LocationServicesEnabled implements TestingConstraint {

    private final DeviceServices deviceServices;

    public LocationServicesEnabled(DeviceServices deviceServices) {
        this.deviceServices = deviceServices;
    }

    @Override
    public void check() {
        // Fails with a message the user can act on: turn location services on.
        if (!deviceServices.isLocationServicesEnabled()) {
            throw new IllegalStateException("Location services are turned off.");
        }
    }
}
