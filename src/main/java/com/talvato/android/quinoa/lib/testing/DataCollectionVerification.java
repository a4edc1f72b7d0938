/*
 * Runs a manual data-collection check as a TestingFeature. proceed() starts an immediate config
 * download tagged DATA_COLLECTION and posts an ongoing notification. triggerFakeVisit passes the
 * visit detector a fabricated visit, with this object as the location requester.
 * triggerLocationPulling starts a verification location pull, and finish() asks the scheduler for
 * an immediate visit annotation run. Progress messages are logged through the tracer and shown
 * under one notification ID and the testing channel.
 */
package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.notifications.NotificationHelper;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.verification.VerificationLocationPuller;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.IRequestVisitLocationsViaJobScheduler;
import com.talvato.android.quinoa.lib.visit.NotifyVisitRequest;
import com.talvato.android.quinoa.lib.visit.PostVisitSensorsController;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitLocationRequest;
import com.talvato.android.quinoa.lib.visit.VisitType;

public class DataCollectionVerification extends TestingFeature implements IRequestVisitLocationsViaJobScheduler {
    public static final String EXTRA_FORCED = "data_collection_force_upload_extra";
    public static final String EXTRA_TESTING = "data_collection_verification_extra";
    public static final int NOTIFICATION_ID = 888125;

    private static final Tracer TRACER = new Tracer(DataCollectionVerification.class.getSimpleName());

    /**
     * Interval between location requests during a fake visit, in seconds; converted to
     * milliseconds in triggerFakeVisit.
     */
    static final int LOCATION_REQUEST_INTERVAL_SECS = 10;

    private final PeriodicServiceScheduler periodicServiceScheduler;
    private final VisitDetector visitDetector;
    private final FakeVisitGenerator fakeVisitGenerator;
    private final QuinoaContext quinoaContext;

    private final VerificationLocationPuller verificationLocationPuller;

    DataCollectionVerification(final QuinoaContext quinoaContext, final PeriodicServiceScheduler periodicServiceScheduler,
                               final VisitDetector visitDetector, final FakeVisitGenerator fakeVisitGenerator,
                               final VerificationLocationPuller verificationLocationPuller, final TestingConstraint... testingConstraints) {

        super(testingConstraints);

        this.verificationLocationPuller = verificationLocationPuller;
        this.quinoaContext = quinoaContext;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.visitDetector = visitDetector;
        this.fakeVisitGenerator = fakeVisitGenerator;
    }

    @Override
    public void finish() {
        periodicServiceScheduler.triggerInstantVisitAnnotating(true);
    }

    @Override
    protected void proceed() {
        periodicServiceScheduler.triggerInstantConfigDownloading(TestingFeatureType.DATA_COLLECTION);
        // Shown as ongoing, marking that the download is still in progress.
        showNotification("Configuration downloading...", true);
    }

    public void showNotification(final String message, final boolean isOngoing) {
        TRACER.traceProductionDebugLog(message);
        // Every message is logged before it is shown, so the log keeps each step even when the
        // notification changes.
        NotificationHelper.showNotification(quinoaContext, NOTIFICATION_ID, "Data collection verification", message, isOngoing, Sense360Testing.TESTING_NOTIFY_CHANNEL_ID);
    }

    public void triggerFakeVisit() {
        // The fake visit is built relative to now; FakeVisitGenerator makes it end at this time.
        final long startTimeEpoch = System.currentTimeMillis();
        final Visit fakeVisit = fakeVisitGenerator.generate(startTimeEpoch);
        // Uses 10 000 ms from LOCATION_REQUEST_INTERVAL_SECS, then one minute and one second in
        // milliseconds, tagged VERIFICATION and DEPARTURE.
        final VisitLocationRequest locationRequest = new VisitLocationRequest(TimeConstants.SECOND.numMs(LOCATION_REQUEST_INTERVAL_SECS), TimeConstants.MINUTE.numMs(), TimeConstants.SECOND.numMs(), DetectType.VERIFICATION, VisitType.DEPARTURE);

        // This object is passed as the IRequestVisitLocationsViaJobScheduler. Both of its
        // callbacks below do nothing.
        visitDetector.notify(new NotifyVisitRequest(fakeVisit, this, locationRequest));
    }

    public void triggerLocationPulling() {
        // The notification is posted before the pull starts, so it is visible while the pull runs.
        showNotification("Pulling location...", true);

        verificationLocationPuller.triggerLocationPulling();
    }

    @Override
    public void setSensorController(PostVisitSensorsController sensorsController) {
        // not used for data collection testing
    }

    @Override
    public void stopLocationUpdates() {
        // ignore, no location updates
    }
}
