package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.components.accelerometer.AccelerometerHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.activity.ActivityEventBuilder;
import com.talvato.android.quinoa.lib.components.gravity.GravityHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.gyroscope.GyroscopeHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.installedapps.InstalledAppsEventBuilder;
import com.talvato.android.quinoa.lib.components.proximity.ProximitySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.rotationvector.RotationVectorHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.significantmotion.SignificantMotionSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.stepcounter.StepCounterSensorEventBuilder;

/**
 * Gives the builder of each sensor component type; a new builder on every call.
 */
public class BuilderFactory {

    /**
     * Every SensorComponentTypes constant has a case, so the default fires only for a constant
     * added to the enum without a builder. A null type throws NullPointerException from the switch
     * before any case is reached.
     */
    public IBuildSensorEventComponents createBuilder(SensorComponentTypes type) {
        switch (type) {
            case ACCELEROMETER:
                return new AccelerometerHighFrequencySensorEventBuilder();
            case ACTIVITY:
                return new ActivityEventBuilder();
            case GRAVITY:
                return new GravityHighFrequencySensorEventBuilder();
            case GYROSCOPE:
                return new GyroscopeHighFrequencySensorEventBuilder();
            case INSTALLED_APPS:
                return new InstalledAppsEventBuilder();
            case PROXIMITY:
                return new ProximitySensorEventBuilder();
            case ROTATION_VECTOR:
                return new RotationVectorHighFrequencySensorEventBuilder();
            case SIGNIFICANT_MOTION:
                return new SignificantMotionSensorEventBuilder();
            case STEP_COUNTER:
                return new StepCounterSensorEventBuilder();
            default:
                // The type is put in the message so the config entry without a builder can be told
                // from the others.
                throw new IllegalArgumentException("No builder for sensor component type " + type);
        }
    }
}
