/*
 * Receives the broadcast that ConfigDownloadTask sends when a config download ends. It always
 * reloads the in-memory config from ConfigProvider. If the broadcast carries a testing feature, it
 * also runs that feature's follow-up step. For SURVEY or DATA_COLLECTION runs, a success schedules
 * the next check or starts location pulling, and a failure shows a notice to the tester. The
 * helpers are created through two package-private factory methods.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;
import com.talvato.android.quinoa.lib.testing.SurveyNotificationTesting;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

public class ConfigDownloadedReceiver extends BaseReceiver {
    private static final String TAG = "ConfigDownloadedReceiver";

    public static final String EXTRA_SUCCESS = "extra_success";

    public ConfigDownloadedReceiver() {
        super(TAG);
    }

    @Override
    public void receive(Context context, Intent intent) {
        // The context is built from the application context, not from the receiver's short-lived
        // context.
        QuinoaContext quinoaContext = new QuinoaContext(context.getApplicationContext());
        // A missing success extra is read as a failure.
        boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
        // The config is refreshed on every broadcast, failed downloads included, and before any
        // testing follow-up runs.
        ConfigProvider.INSTANCE.refreshConfig();

        tracer.trace("Config downloading completed with success: " + success);

        // Regular runs stop here, because ConfigDownloadTask adds the testing extra only when a
        // feature type is set.
        if (intent.hasExtra(Sense360Testing.EXTRA_TESTING_FEATURE)) {
            postConfigDownloadAction(quinoaContext, (TestingFeatureType) intent.getSerializableExtra(Sense360Testing.EXTRA_TESTING_FEATURE), success);
        }
    }

    private void postConfigDownloadAction(QuinoaContext quinoaContext, TestingFeatureType testingFeatureType, boolean success) {
        switch (testingFeatureType) {
            case SURVEY:
                SurveyNotificationTesting surveyNotificationTesting = getSurveyNotificationTesting(quinoaContext);
                if (success) {
                    surveyNotificationTesting.scheduleNewNotificationCheckerAlarm();
                } else {
                    surveyNotificationTesting.showConfigDownloadFailedNotification();
                }
                break;
            case DATA_COLLECTION:
                DataCollectionVerification dataCollectionVerification = getDataCollectionVerification(quinoaContext);
                if (success) {
                    dataCollectionVerification.triggerLocationPulling();
                } else {
                    dataCollectionVerification.showNotification("Failed to download config", false);
                }
                break;
            // Any other feature type only logs a warning and triggers no action.
            default:
                tracer.traceWarning("Undefined testing feature: " + testingFeatureType);
        }
    }

    /**
     * Builds a new periodic scheduler and survey tester on each call.
     */
    SurveyNotificationTesting getSurveyNotificationTesting(QuinoaContext quinoaContext) {
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
        return new SurveyNotificationTesting(quinoaContext, periodicServiceScheduler);
    }

    DataCollectionVerification getDataCollectionVerification(QuinoaContext quinoaContext) {
        return DataCollectionVerificationBuilder.build(quinoaContext);
    }
}
