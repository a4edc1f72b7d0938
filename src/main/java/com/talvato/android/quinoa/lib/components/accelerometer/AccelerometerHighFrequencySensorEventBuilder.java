package com.talvato.android.quinoa.lib.components.accelerometer;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the accelerometer high frequency event producer
 */
public class AccelerometerHighFrequencySensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * Builds the sensor event data producer to collect accelerometer high frequency data
     *
     * @param configSection the config section
     * @param appContext    the app context
     * @param context       the quinoa context
     * @return the sensor event data producer
     * @throws RuntimeException if any config keys are missing/incorrect formatted
     */
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context) {
        // Get the interval and check that it's present
        Long interval = configSection.getLongValue("interval");
        // The null check has to come first: comparing a null Long with <= 0 would unbox it and
        // throw NullPointerException.
        if (interval == null) {
            throw new RuntimeException("The config key interval must be present");
        }

        if (interval <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }

        // Config errors are reported before device support, so a bad interval fails with
        // RuntimeException even on a device without an accelerometer.
        if (!context.getSensorHelper().getAccelerometer().isAvailable()) {
            throw new UnableToBuildEventProducerException("Accelerometer is not supported by the device");
        }

        // The values in the config are the sample rates for the sensor
        int intervalUs = (int) TimeConstants.MICROSECOND.numMs(interval.intValue());

        // The converted interval becomes the producer's rateUs, the sampling period in
        // microseconds passed to the sensor registration.
        return new AccelerometerHighFrequencySensorEventProducer(appContext, intervalUs, new SensorTimestampConverter());
    }
}
