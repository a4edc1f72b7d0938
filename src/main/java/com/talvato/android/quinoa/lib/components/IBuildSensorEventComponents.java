package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds an event producer from its config section. Throws UnableToBuildEventProducerException
 * when the device cannot produce the events, and RuntimeException for a bad config.
 */
public interface IBuildSensorEventComponents {

    /**
     * BuilderFactory hands out a new implementation on every call to createBuilder.
     */
    IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext);
}
