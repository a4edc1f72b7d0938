/*
 * Builds an activity recognition producer from a config section. It requires a positive interval
 * in milliseconds and a granted activity recognition permission. It then gives an
 * ActivityEventProducer the activity client handler from SenseGoogleApiFactory and the
 * sensor-pulling intent action.
 */
package com.talvato.android.quinoa.lib.components.activity;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.playservices.activity.IActivityClientHandler;

public class ActivityEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context) {
        // A missing or non-positive interval raises a plain RuntimeException, while a missing
        // permission raises UnableToBuildEventProducerException, so the two failures have
        // different types.
        Long detectionIntervalMs = configSection.getLongValue("interval");
        if (detectionIntervalMs == null) {
            throw new RuntimeException("interval must be present");
        }

        if (detectionIntervalMs <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }

        if (!getPermissionChecker().isActivityRecognitionGranted(context.getContext())) {
            throw new UnableToBuildEventProducerException("Activity Recognition permission is required");
        }

        IActivityClientHandler activityClientHandler = getSenseGoogleApiFactory().getActivityClientHandler();
        return new ActivityEventProducer(context, appContext, activityClientHandler, detectionIntervalMs, ActivityEventProducer.ACTION_SENSOR_PULLING);
    }

    /**
     * Every build call creates a fresh checker and factory; these package-private methods can be
     * overridden in a subclass in the same package to supply other instances.
     */
    PermissionChecker getPermissionChecker() {
        return new PermissionChecker(new PermissionUtils(), false);
    }

    SenseGoogleApiFactory getSenseGoogleApiFactory() {
        return new SenseGoogleApiFactory();
    }
}
