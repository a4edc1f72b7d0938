package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * The device has a connected network.
 */
public class ConnectedToInternet implements TestingConstraint {

    private final QuinoaContext quinoaContext;
    private final DeviceServices deviceServices;

    public ConnectedToInternet(QuinoaContext quinoaContext, DeviceServices deviceServices) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
    }

    @Override
    public void check() {
        // A missing ConnectivityManager counts as not connected. Because of the short-circuit,
        // isConnectionValid is then never called.
        if (quinoaContext.getConnectivityManager() == null || !deviceServices.isConnectionValid()) {
            throw new IllegalStateException("The device is not connected to the internet.");
        }
    }
}
