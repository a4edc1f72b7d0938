package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.DeviceServices;

/**
 * The device's active network is a Wi-Fi access point.
 */
public class ConnectedToWifiAp implements TestingConstraint {

    private final DeviceServices deviceServices;

    public ConnectedToWifiAp(DeviceServices deviceServices) {
        this.deviceServices = deviceServices;
    }

    @Override
    public void check() {
        // Being online any other way does not pass; only isWifiConnectedToAp counts.
        if (!deviceServices.isWifiConnectedToAp()) {
            throw new IllegalStateException("The device is not connected to a Wi-Fi access point.");
        }
    }
}
