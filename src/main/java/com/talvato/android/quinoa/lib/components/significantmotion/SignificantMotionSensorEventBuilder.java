/*
 * Builds the significant-motion event producer, or refuses when the device has no such sensor. The
 * configuration section is never read. The producer gets a new SensorHelper and a new timestamp
 * converter, along with the given AppContext.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import android.annotation.TargetApi;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * An IBuildSensorEventComponents object that creates a
 * SignificantMotionSensorEventProducer for producing SignificantMotionSensorEventData
 * objects.
 */
public class SignificantMotionSensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * The annotation tells Android lint to accept calls to API level 18 (Jelly Bean MR2) APIs in
     * this method without a runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // Availability is checked through the QuinoaContext's own SensorHelper, while the producer
        // gets a separate SensorHelper built from that context. An unsupported device gets
        // UnableToBuildEventProducerException instead of a producer.
        if (!quinoaContext.getSensorHelper().getSignificantMotion().isAvailable()) {
            throw new UnableToBuildEventProducerException("Significant Motion sensor is not supported by the device");
        }

        return new SignificantMotionSensorEventProducer(
                new SensorHelper(quinoaContext), appContext, new SensorTimestampConverter());
    }

}
