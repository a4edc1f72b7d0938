/*
 * Assembles a ServiceController, creating a default for each dependency passed as null, so callers
 * supply only the instances they need to share or replace.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.testing.TestManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public final class ServiceControllerBuilder {

    private ServiceControllerBuilder() {}

    /**
     * Each null is replaced on its own while passed instances are kept as given, which lets start
     * and stop share their UserDataManager, SdkManager or job scheduler with the controller. The
     * QuinoaContext is never defaulted and builds the context-based defaults.
     */
    public static ServiceController build(QuinoaContext quinoaContext, UserDataManager userDataManager,
                                          DeviceServices deviceServices, PermissionChecker permissionChecker,
                                          SdkManager sdkManager, SenseJobScheduler senseJobScheduler,
                                          TimeHelper timeHelper, TestManager testManager) {
        userDataManager = (userDataManager == null) ? new UserDataManager(quinoaContext) :
                userDataManager;
        deviceServices = (deviceServices == null) ? new DeviceServices(quinoaContext) :
                deviceServices;
        permissionChecker = (permissionChecker == null) ? new PermissionChecker(new PermissionUtils(), false) :
                permissionChecker;
        sdkManager = (sdkManager == null) ? new SdkManager(quinoaContext) : sdkManager;
        senseJobScheduler = senseJobScheduler == null
                ? SenseJobScheduler.buildForPeriodicServices(quinoaContext)
                : senseJobScheduler;
        timeHelper = (timeHelper == null) ? new TimeHelper() : timeHelper;
        testManager = (testManager == null) ? new TestManager(quinoaContext) : testManager;
        return new ServiceController(quinoaContext, userDataManager, deviceServices,
                permissionChecker, sdkManager, senseJobScheduler, timeHelper, testManager);
    }

    /**
     * Builds a controller with every dependency defaulted.
     */
    public static ServiceController build(QuinoaContext quinoaContext) {
        return build(quinoaContext, null, null, null, null, null, null, null);
    }
}
