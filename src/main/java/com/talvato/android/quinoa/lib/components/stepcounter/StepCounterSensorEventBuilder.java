/*
 * Reads the sampling interval from the configuration and checks that the device has a step
 * counter. It then builds a step-counter producer that is throttled by a TimeIntervalHelper set to
 * that interval. A missing "intervalMs" falls back to ten seconds. A zero or negative value is
 * rejected before the sensor is even checked.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

/**
 * An IBuildSensorEventComponents object that parses the ConfigSection and creates a
 * StepCounterSensorEventProducer for producing StepCounterSensorEventData objects.
 */
public class StepCounterSensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * Ten seconds in milliseconds, computed with TimeConstants. It is used when the section has no
     * intervalMs entry.
     */
    static final long DEFAULT_INTERVAL = TimeConstants.SECOND.numMs(10);

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // A null result means the key is absent, and the default applies. For example, 5000 gives
        // a 5000 ms interval, while 0 or -1 throws RuntimeException.
        Long intervalMs = configSection.getLongValue("intervalMs");
        if (intervalMs == null) {
            intervalMs = DEFAULT_INTERVAL;
        }
        else if (intervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        if (!quinoaContext.getSensorHelper().getStepCounter().isAvailable()) {
            throw new UnableToBuildEventProducerException("Step Counter sensor is not supported by the device");
        }

        // This one interval sets both the sampling period requested in start and the throttle
        // applied in onSensorChanged.
        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(intervalMs);

        return new StepCounterSensorEventProducer(appContext, new SensorTimestampConverter(), timeIntervalHelper);
    }

}
