/*
 * Reads the "intervalMs" setting from a config section, rejects it if it is missing or not
 * positive, confirms the device has a gravity sensor, and builds a gravity event producer. The one
 * interval is used twice. It becomes the microsecond sampling rate used when the sensor listener
 * is registered. It also becomes the TimeIntervalHelper the producer checks before forwarding each
 * reading.
 */
package com.talvato.android.quinoa.lib.components.gravity;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class GravityHighFrequencySensorEventBuilder implements IBuildSensorEventComponents {
    public IControlComponentSourceEventProducers build(ConfigSection config, AppContext appContext, QuinoaContext quinoaContext) {
        Long intervalMs = config.getLongValue("intervalMs");

        // Config problems fail fast with a plain RuntimeException before any sensor is touched,
        // while a missing sensor throws UnableToBuildEventProducerException, so callers can tell
        // the two cases apart.
        if (intervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }

        if (intervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        if(!sensorHelper.getGravity().isAvailable()) {
            throw new UnableToBuildEventProducerException("Gravity sensor is not supported by the device");
        }

        // Converts the millisecond interval through TimeConstants.MICROSECOND.numMs and casts the
        // result to int to get rateUs, the sampling rate the producer hands to registerListener.
        final int rateUs = (int) TimeConstants.MICROSECOND.numMs(intervalMs.intValue());
        final TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(intervalMs.intValue());
        return new GravityHighFrequencySensorEventProducer(appContext, rateUs, new SensorTimestampConverter(), timeIntervalHelper);
    }
}
