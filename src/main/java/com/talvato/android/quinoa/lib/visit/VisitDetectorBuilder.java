/*
 * Assembles a VisitDetector and all the objects it depends on from one QuinoaContext, picking the
 * location strategy and the visit notifier by Android version. On Oreo (API 26) and newer, it uses
 * a job-based puller that also holds an alarm-based puller. On that path, a foreground-service
 * flag from SdkManager picks between a foreground notifier and a notifier that drives post-visit
 * sensor pulling. Older versions get the alarm puller and a timed-puller notifier. A single
 * TimeHelper instance, and on the newer path a single UserDataManager, is passed to every
 * component below that takes one.
 */
package com.talvato.android.quinoa.lib.visit;

import android.os.Build;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.region.RegionChecker;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.util.Random;

public final class VisitDetectorBuilder {

    /**
     * Private so the class is used only through its static build method.
     */
    private VisitDetectorBuilder() {
    }

    /**
     * Each call builds a new, separate set of objects. This includes two VisitDetectorConfigurator
     * instances, one for the recorder and one for the detector, and both read the same preferences
     * store.
     */
    public static VisitDetector build(final QuinoaContext quinoaContext) {
        final TimeHelper timeHelper = new TimeHelper();
        final UserDataManager userDataManager = new UserDataManager(quinoaContext);
        final VisitRecorder visitRecorder = new VisitRecorder(
                new VisitInfoObfuscator(quinoaContext),
                new PostVisitRecorderBuilder(quinoaContext),
                new VisitEventsManager(quinoaContext.getContext()),
                new EventItemIdGenerator(),
                quinoaContext,
                timeHelper,
                new VisitDetectorConfigurator(quinoaContext, new Gson()),
                userDataManager
        );
        final VisitUtils visitUtils = new VisitUtils();
        final BadAreaLocationValidator badAreaLocationValidator = new BadAreaLocationValidator(
                visitUtils,
                new RegionChecker()
        );
        IVisitLocationStrategy visitLocationStrategy;
        final IVisitNotifier visitNotifier;
        // VERSION_CODES.O is API 26; devices below it skip the job scheduling, data collection and
        // foreground-service wiring entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final SdkManager sdkManager = new SdkManager(quinoaContext);
            // Read once and kept as a plain boolean, so the puller and the notifier choice below
            // both use this same value for the life of the built detector.
            final boolean shouldUseForegroundService = sdkManager.getForegroundServiceConfig().getEnabled();
            visitLocationStrategy = new VisitLocationByJobPuller(quinoaContext,
                    new StationaryJobScheduler(quinoaContext),
                    new TravelJobScheduler(quinoaContext),
                    shouldUseForegroundService,
                    new VisitLocationByAlarmPuller(quinoaContext,
                            new AlarmManagerCompat(quinoaContext.getAlarmManager()),
                            timeHelper));
            final DataCollectionManager dataCollectionManager = new DataCollectionManager(new PersonalizedPlacesManager(quinoaContext),
                    new LocationForPersonalizedPlaceChecker(), new Random());

            // Created before PostVisitSensorsController because SensorPullingManager takes it in
            // its constructor; its finish callback can only be attached once the sensors
            // controller exists.
            final JobSchedulerSensorPullingController jobSchedulerSensorPullingController =
                    new JobSchedulerSensorPullingController(quinoaContext.getAlarmManager(), timeHelper);
            final PostVisitSensorsController postVisitSensorsController = new PostVisitSensorsController(
                    new SensorPullingManager(new BuilderFactory(), ConfigProvider.INSTANCE, jobSchedulerSensorPullingController), quinoaContext,
                    new PostVisitRecorderBuilder(quinoaContext), userDataManager,
                    dataCollectionManager
            );
            // Runs after both objects exist, since each needs the other; without it the pulling
            // controller has no finish callback pointing at PostVisitSensorsController.
            jobSchedulerSensorPullingController.setFinishCallback(postVisitSensorsController);
            // With the foreground service on, the notifier takes only the context and marshaller,
            // so postVisitSensorsController stays linked to the pulling controller but not to the
            // notifier.
            visitNotifier = shouldUseForegroundService
                    ? new PostVisitTravelAndArrivalForegroundNotifier(quinoaContext, new VisitIntentMarshaller(quinoaContext))
                    : new PostVisitNotifier(postVisitSensorsController, ConfigProvider.INSTANCE);
        } else {
            // Older-version path: alarms alone drive location pulls, and no sensor-pulling or data
            // collection objects are built.
            visitLocationStrategy = new VisitLocationByAlarmPuller(quinoaContext,
                    new AlarmManagerCompat(quinoaContext.getAlarmManager()),
                    timeHelper);
            visitNotifier = new VisitToTimedPullerNotifier(quinoaContext, new VisitIntentMarshaller(quinoaContext));
        }

        return new VisitDetector(
                visitLocationStrategy,
                quinoaContext,
                new VisitDetectorConfigurator(quinoaContext, GlobalGson.INSTANCE),
                GeneralEventLogger.INSTANCE,
                timeHelper,
                visitRecorder,
                badAreaLocationValidator,
                visitNotifier
        );
    }
}
