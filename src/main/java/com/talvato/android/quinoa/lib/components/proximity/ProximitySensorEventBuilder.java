package com.talvato.android.quinoa.lib.components.proximity;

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
 * Builds the proximity producer from the "interval" config key. The one value sets both the sensor
 * rate and the event throttle.
 */
public class ProximitySensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * Builds a sensor producer from the {@link AppContext} containing the configuration and <br>
     * {@link QuinoaContext} containing the android system services
     * @param configSection The config section parsed from the json
     *                        specifying the sensor metadata configuration
     * @param appContext The application context, which is the data class that is
     *                       big enough to hold all passed in contexts
     * @return The built sensor producer, ready to use
     */
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection,
                                                       AppContext appContext,
                                                       QuinoaContext quinoaContext) {
        // Read in the interval (this is required)
        Long interval = configSection.getLongValue("interval");
        // A missing key and a non-positive value are both rejected before the device is checked,
        // so a config error surfaces even on devices without the sensor.
        if (interval == null) {
            throw new RuntimeException("The config key interval must be present");
        }

        if (interval <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }

        // Only reached with a valid positive interval.
        if (!quinoaContext.getSensorHelper().getProximity().isAvailable()) {
            throw new UnableToBuildEventProducerException("Proximity sensor is not supported by the device");
        }

        // The interval is narrowed to an int before use
        int intervalValue = interval.intValue();

        // Both arguments come from the narrowed int, so an interval above 2147483647 arrives here
        // with only its low 32 bits.
        return new ProximitySensorEventProducer(appContext,
                                                (int) TimeConstants.MICROSECOND.numMs(intervalValue),
                                                new SensorTimestampConverter(),
                                                new TimeIntervalHelper(intervalValue));
    }

}
