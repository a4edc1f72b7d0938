/*
 * Offers one-call triggers that make the periodic service scheduler run a job right away, read the
 * stored configuration JSON as a string, or start the home and work identification test. Each call
 * builds its own QuinoaContext and, where needed, a fresh scheduler, so no state is kept between
 * calls.
 */
package com.talvato.android.quinoa.lib.testing;

import android.content.Context;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsLoader;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;

public final class Sense360Triggers {

    private Sense360Triggers() {
        // do nothing
        // prevent instantiation of Sense360Triggers class
    }

    /**
     * A new scheduler per call, built the same way as in the places verification feature.
     */
    private static PeriodicServiceScheduler createPeriodicServiceScheduler(final QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    public static String getConfigString(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // Reads the config file at the path the settings loader derives for this context and
        // returns its JSON text.
        return new ConfigFileReader().loadJsonString(ConfigSettingsLoader.getConfigFilePath(quinoaContext));
    }

    public static void triggerInstantConfigDownload(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // Passes null as the feature type, where the survey test passes SURVEY.
        createPeriodicServiceScheduler(quinoaContext).triggerInstantConfigDownloading(null);
    }

    public static void triggerInstantEventAnnotating(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        createPeriodicServiceScheduler(quinoaContext).triggerInstantVisitAnnotating(false);
    }

    public static void triggerInstantEventUploading(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // Both flags are passed as fixed values on every call.
        createPeriodicServiceScheduler(quinoaContext).triggerInstantEventUploading(false, true);
    }

    public static void triggerInstantHeartbeat(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        createPeriodicServiceScheduler(quinoaContext).triggerInstantHeartbeat();
    }

    public static void triggerInstantPersonalizedPlacesIdentifier(Context context,
                                                                  final double homeLatitude, final double homeLongitude,
                                                                  final double workLatitude, final double workLongitude) {
        // Delegates to the package-private verification in Sense360Testing, which writes fake
        // visits and then triggers identification with these coordinates.
        Sense360Testing.verifyPersonalizedPlacesIdentification(context, homeLatitude, homeLongitude, workLatitude, workLongitude);
    }
}
