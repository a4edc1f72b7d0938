package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.PersonalizedPlacesIdentificationVerification;

/**
 * JobScheduler entry point of the personalized places identification: finds home and work from
 * the stored real visits and keeps them for PersonalizedPlacesManager.
 */
public class PersonalizedPlacesIdentifierJobService extends BaseJobService {

    @Override
    protected void doWork(JobParameters params) {
        QuinoaContext quinoaContext = getQuinoaContext();
        PersistableBundle extras = params.getExtras();
        // Verification runs carry the places the verification seeded visits at.
        PersonalizedPlacesIdentificationVerification verification = null;
        // The same flag rescheduleSelf reads, so a verification run is both checked and left
        // unscheduled.
        if (extras.getBoolean(DataCollectionVerification.EXTRA_TESTING, false)) {
            verification = new PersonalizedPlacesIdentificationVerification(quinoaContext,
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LATITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_HOME_LONGITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LATITUDE),
                    extras.getDouble(PersonalizedPlacesIdentificationVerification.EXTRA_WORK_LONGITUDE));
        }

        // Home and work are stored by the task before the verification result is known.
        boolean success = buildTask(quinoaContext).doJob(verification);
        // Records the outcome, since JobScheduler takes no result code.
        logResultRecord(success);
        // false: JobScheduler does not retry this run.
        jobFinished(params, false);
    }

    /**
     * Same wiring as the GCM service's buildTask; both must change together.
     */
    PersonalizedPlacesIdentifierTask buildTask(QuinoaContext quinoaContext) {
        return new PersonalizedPlacesIdentifierTask(new VisitEventsManager(quinoaContext.getContext()),
                new PersonalizedPlacesManager(quinoaContext), new LocationForPersonalizedPlaceChecker(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()));
    }

    @Override
    protected boolean stopWork(JobParameters params) {
        return false;
    }

    /**
     * Verification runs are one-off, so only regular runs queue the next identification.
     */
    @Override
    protected void rescheduleSelf(JobParameters params) {
        if (!params.getExtras().getBoolean(DataCollectionVerification.EXTRA_TESTING, false)) {
            createPeriodicServiceScheduler().schedulePersonalizedPlacesIdentification();
        }
    }
}
