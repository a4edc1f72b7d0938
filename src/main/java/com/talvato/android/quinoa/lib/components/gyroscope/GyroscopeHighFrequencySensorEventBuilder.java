/*
 * Reads the "interval" setting, not the "intervalMs" key the gravity builder uses. It rejects a
 * missing or non-positive value, confirms a gyroscope exists, and builds a gyroscope producer. No
 * TimeIntervalHelper is created here, so the interval serves only as the sensor sampling rate.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

public class GyroscopeHighFrequencySensorEventBuilder implements IBuildSensorEventComponents {

    public IControlComponentSourceEventProducers build(ConfigSection config, AppContext appContext, QuinoaContext quinoaContext) {
        Long intervalMs = config.getLongValue("interval");

        // Config errors throw RuntimeException before any sensor access; a missing gyroscope
        // throws UnableToBuildEventProducerException instead.
        if (intervalMs == null) {
            throw new RuntimeException("The config key interval must be present");
        }

        if (intervalMs <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        if(!sensorHelper.getGyroscope().isAvailable()) {
            throw new UnableToBuildEventProducerException("Gyroscope is not supported by the device");
        }

        // The millisecond interval goes through TimeConstants.MICROSECOND.numMs and is cast to int
        // to form the rate passed to registerListener.
        final int rateUs = (int) TimeConstants.MICROSECOND.numMs(intervalMs.intValue());
        return new GyroscopeHighFrequencySensorEventProducer(appContext, rateUs, new SensorTimestampConverter());
    }
}
