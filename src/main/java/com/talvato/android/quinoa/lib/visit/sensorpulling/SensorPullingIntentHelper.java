/*
 * Converts between a set of sensor types and a stop-pulling intent aimed at
 * VisitToTimedPullerService, which carries the types as an array of enum names under
 * EXTRA_SENSORS_TO_STOP. The build and read methods are inverses of each other.
 * isStopPullingIntent tells callers whether an incoming intent is one to decode.
 */
package com.talvato.android.quinoa.lib.visit.sensorpulling;

import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.visit.VisitToTimedPullerService;

import java.util.HashSet;
import java.util.Set;

public class SensorPullingIntentHelper {

    private static final Tracer TRACER = new Tracer(SensorPullingIntentHelper.class.getSimpleName());

    Intent buildIntentWithSensorsToStop(QuinoaContext context, Set<SensorComponentTypes> sensorComponents) {
        // Array order follows the set's iteration order. An empty set yields an empty array, not a
        // missing extra.
        String[] sensorsToStop = new String[sensorComponents.size()];
        int index = 0;
        for (SensorComponentTypes sensorType : sensorComponents) {
            sensorsToStop[index] = sensorType.name();
            index++;
        }

        Intent intent = context.createIntent(VisitToTimedPullerService.class);
        intent.setAction(VisitToTimedPullerService.ACTION_STOP_SENSOR_PULLING);
        intent.putExtra(VisitToTimedPullerService.EXTRA_SENSORS_TO_STOP, sensorsToStop);

        return intent;
    }

    public Set<SensorComponentTypes> getSensorsToStopFromIntent(Intent intent) {
        String[] sensorsToStop = intent.getStringArrayExtra(VisitToTimedPullerService.EXTRA_SENSORS_TO_STOP);

        final Set<SensorComponentTypes> result = new HashSet<>();
        // A missing extra gives an empty set. A name with no matching constant makes valueOf
        // throw; that is traced and the entry is skipped, so one bad entry does not lose the rest.
        if (sensorsToStop != null) {
            for (String sensorType : sensorsToStop) {
                try {
                    result.add(SensorComponentTypes.valueOf(sensorType));
                } catch (Exception ex) {
                    TRACER.traceError(ex);
                }
            }
        }
        return result;
    }

    public boolean isStopPullingIntent(Intent intent) {
        // Calling equals on the constant keeps a null action from throwing.
        return intent != null && VisitToTimedPullerService.ACTION_STOP_SENSOR_PULLING.equals(intent.getAction());
    }
}
