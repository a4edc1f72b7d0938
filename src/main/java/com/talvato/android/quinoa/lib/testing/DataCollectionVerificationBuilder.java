/*
 * Static factory for DataCollectionVerification. Any collaborator passed as null is replaced by a
 * default built from the QuinoaContext, so tests can inject their own and other callers pass only
 * the context.
 */
package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.verification.VerificationLocationCallback;
import com.talvato.android.quinoa.lib.verification.VerificationLocationPuller;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitDetectorConfigurator;

public final class DataCollectionVerificationBuilder
{

    /**
     * Private so the class cannot be instantiated; it has only static methods.
     */
    private DataCollectionVerificationBuilder() {}

   public static DataCollectionVerification build(final QuinoaContext quinoaContext) {
        // Passes null for all four collaborators and no constraints, so testingConstraints becomes
        // an empty array.
        return build(quinoaContext, null, null, null, null);
    }

    public static DataCollectionVerification build(final QuinoaContext quinoaContext, final PeriodicServiceScheduler periodicServiceScheduler,
                                                   final VisitDetector visitDetector, final FakeVisitGenerator fakeVisitGenerator,
                                                   final VerificationLocationPuller verificationLocationPuller, final TestingConstraint... testingConstraints) {

        // The default scheduler is built from the context, with null for each of its other four
        // arguments.
        final PeriodicServiceScheduler actualPeriodicServiceScheduler = periodicServiceScheduler == null ? PeriodicServiceSchedulerBuilder.build(quinoaContext, null, null, null, null) : periodicServiceScheduler;
        final VisitDetector actualVisitDetector = visitDetector == null ? VisitDetectorBuilder.build(quinoaContext) : visitDetector;
        // The default generator gets a fresh EventItemIdGenerator and a configurator that uses
        // GlobalGson.INSTANCE.
        final FakeVisitGenerator actualFakeVisitGenerator = fakeVisitGenerator == null ? new FakeVisitGenerator(new EventItemIdGenerator(), new VisitDetectorConfigurator(quinoaContext, GlobalGson.INSTANCE)) : fakeVisitGenerator;
        // The default puller uses the location client handler from a new SenseGoogleApiFactory and
        // a callback built from the same context.
        final VerificationLocationPuller actualLocationPuller = verificationLocationPuller == null ? new VerificationLocationPuller(quinoaContext, new SenseGoogleApiFactory().getLocationClientHandler(), new VerificationLocationCallback(quinoaContext)) : verificationLocationPuller;

        // The constraints are forwarded unchanged to the TestingFeature base class.
        return new DataCollectionVerification(quinoaContext, actualPeriodicServiceScheduler, actualVisitDetector, actualFakeVisitGenerator, actualLocationPuller, testingConstraints);
    }
}
