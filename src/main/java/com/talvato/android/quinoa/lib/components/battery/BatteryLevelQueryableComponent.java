package com.talvato.android.quinoa.lib.components.battery;

import com.talvato.android.quinoa.lib.components.AppContext;

/**
 * The battery level component of the given app context.
 */
public class BatteryLevelQueryableComponent {

    /**
     * The app context given at construction is kept for the object's lifetime.
     */
    private final AppContext appContext;

    public BatteryLevelQueryableComponent(AppContext appContext) {
        this.appContext = appContext;
    }
}
