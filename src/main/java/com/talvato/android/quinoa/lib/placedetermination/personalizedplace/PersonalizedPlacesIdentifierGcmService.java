package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.PersonalizedPlacesIdentificationVerification;

/**
 * GCM entry point of the personalized places identification, see
 * PersonalizedPlacesIdentifierJobService.
 */
public class PersonalizedPlacesIdentifierGcmService extends BaseGcmTaskService {

    /**
     * Also the key for the identification's execution times, which the task saves for runs from
     * either service.
     */
    public static final String TAG = PersonalizedPlacesIdentifierGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // Nothing to do
    }

    @Override
    public void destroyTask() {
        // Nothing to do
    }

    @Override
    public int runTask(TaskParams taskParams) {
        QuinoaContext quinoaContext = getQuinoaContext();
        // Checked for null below, since a task may be scheduled without extras.
        Bundle extras = taskParams.getExtras();
        // Verification runs carry the places the verification seeded visits at.
        PersonalizedPlacesIdentificationVerification verification = null;
        if (extras != null && extras.getBoolean(DataCollectionVerification.EXTRA_TESTING, false)) {
            // A missing coordinate reads as 0.0, which isSeededPlace takes to mean no visits were
            // seeded for that place.
            verification = new PersonalizedPlacesIdentificationVerification(quinoaContext,
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LATITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LONGITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LATITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LONGITUDE));
        }

        // false only when a verification run finds its places elsewhere than where it seeded them.
        boolean success = buildTask(quinoaContext).doJob(verification);
        return success ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * A new task and new managers for every run; nothing carries over between runs.
     */
    PersonalizedPlacesIdentifierTask buildTask(QuinoaContext quinoaContext) {
        return new PersonalizedPlacesIdentifierTask(new VisitEventsManager(quinoaContext.getContext()),
                new PersonalizedPlacesManager(quinoaContext), new LocationForPersonalizedPlaceChecker(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()));
    }
}
