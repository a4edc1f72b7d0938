/*
 * Tests survey notifications in two steps. proceed asks the scheduler for an immediate config
 * download tagged with the survey testing type. scheduleNewNotificationCheckerAlarm then starts an
 * immediate notification availability check and tells the user through a toast. A failed download
 * can be reported with showConfigDownloadFailedNotification. The scheduler passed in is held and
 * used for both steps.
 */
package com.talvato.android.quinoa.lib.testing;

import android.widget.Toast;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.notifications.NotificationHelper;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

public class SurveyNotificationTesting extends TestingFeature {

    /**
     * Same value, 889, as the id used by the place identification verification.
     */
    private static final int NOTIFICATION_ID = 889;

    static final long TESTING_INTERVAL_MS = TimeConstants.MINUTE.numMs();
    private final QuinoaContext quinoaContext;

    private final PeriodicServiceScheduler periodicServiceScheduler;

    public SurveyNotificationTesting(final QuinoaContext quinoaContext, final PeriodicServiceScheduler periodicServiceScheduler,
                                     final TestingConstraint... constraints) {
        super(constraints);
        this.quinoaContext = quinoaContext;
        this.periodicServiceScheduler = periodicServiceScheduler;
    }

    private void showToast(final String message) {
        Toast.makeText(quinoaContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted with sound (the silent flag is false) on the shared testing channel.
     */
    public void showConfigDownloadFailedNotification() {
        NotificationHelper.showNotification(quinoaContext,
                                            NOTIFICATION_ID,
                                            "Survey notification",
                                            "Failed to download config",
                                            false,
                                            Sense360Testing.TESTING_NOTIFY_CHANNEL_ID);
    }

    /**
     * Triggers the check first, then shows a short toast saying the notification should appear
     * soon.
     */
    public void scheduleNewNotificationCheckerAlarm() {
        periodicServiceScheduler.triggerInstantNotificationAvailabilityChecking(true);
        showToast("Survey notification should be shown soon");
    }

    private void triggerInstantConfigurationDownload() {
        // Passes SURVEY as the feature type, where Sense360Triggers passes null for a plain
        // download.
        periodicServiceScheduler.triggerInstantConfigDownloading(TestingFeatureType.SURVEY);
    }

    /**
     * Only starts the download; the checker step is a separate public call.
     */
    @Override
    protected void proceed() {
        triggerInstantConfigurationDownload();
    }

}
