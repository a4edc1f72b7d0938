/*
 * Assembles a PeriodicServiceScheduler. Callers may inject any of its four collaborators, and each
 * one left null is replaced by a default built from the QuinoaContext. ConfigProvider.INSTANCE is
 * always passed as the configuration source.
 */
package com.talvato.android.quinoa.lib.jobs;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

/**
 * Builder for {@link PeriodicServiceScheduler}
 */
public final class PeriodicServiceSchedulerBuilder {

    /**
     * Private, so the class is only reached through its static build methods.
     */
    private PeriodicServiceSchedulerBuilder() {

    }

    /**
     * Each null argument is defaulted on its own, so a test can replace one dependency and keep
     * the others. quinoaContext must be non-null whenever any default is needed.
     */
    public static PeriodicServiceScheduler build(QuinoaContext quinoaContext, GcmNetworkManager gcmManager, ScheduledServiceManager scheduledServiceManager,
                                                 QuinoaNotificationManager notificationManager, SenseJobScheduler senseJobScheduler) {
        GcmNetworkManager gcmNetworkManager = gcmManager;
        if(gcmNetworkManager == null) {
            gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        }

        ScheduledServiceManager scheduledServiceManagerToUse = scheduledServiceManager;
        if(scheduledServiceManagerToUse == null) {
            scheduledServiceManagerToUse = new ScheduledServiceManager(quinoaContext, new TimeHelper());
        }

        QuinoaNotificationManager notificationManagerToUse = notificationManager;
        if(notificationManagerToUse == null) {
            notificationManagerToUse = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        }

        SenseJobScheduler senseJobSchedulerToUse = senseJobScheduler;
        if(senseJobSchedulerToUse == null) {
            // The default SenseJobScheduler builds its own ScheduledServiceManager, a separate
            // instance from scheduledServiceManagerToUse even when that one was also defaulted
            // here.
            senseJobSchedulerToUse = SenseJobScheduler.buildForPeriodicServices(quinoaContext);
        }

        return new PeriodicServiceScheduler(quinoaContext, gcmNetworkManager, scheduledServiceManagerToUse, notificationManagerToUse, senseJobSchedulerToUse, ConfigProvider.INSTANCE);
    }

    public static PeriodicServiceScheduler build(final QuinoaContext quinoaContext) {
        // Passes null for every dependency, so all four defaults are created.
        return build(quinoaContext, null, null, null, null);
    }
}
