package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;

/**
 * From Android O on, without the foreground service: pulls the post-visit sensors for each visit
 * in this process, with the current config. Whoever asked is told when the pulling finishes.
 */
class PostVisitNotifier implements IVisitNotifier {

    private static final Tracer TRACER = new Tracer(PostVisitNotifier.class.getSimpleName());

    private final PostVisitSensorsController postVisitSensorsController;
    private final ConfigProvider configProvider;

    PostVisitNotifier(PostVisitSensorsController postVisitSensorsController, ConfigProvider configProvider) {
        this.postVisitSensorsController = postVisitSensorsController;
        this.configProvider = configProvider;
    }

    @Override
    public void notify(NotifyVisitRequest notifyVisitRequest) {
        TRACER.trace("Notifying " + notifyVisitRequest);
        IRequestVisitLocationsViaJobScheduler requester = notifyVisitRequest.getRequester();
        if (requester != null) {
            // Registered before start, because start can finish at once (no config, or a skip) and
            // call the callbacks before returning. A callback added after that would wait for the
            // next finish.
            requester.setSensorController(postVisitSensorsController);
            postVisitSensorsController.addFinishCallback(requester);
        }
        // A missing status result passes a null config, which start treats as a failure and
        // finishes at once.
        ConfigSettingsStatusResult configSettingsStatusResult = configProvider.getConfigSettingsStatusResult();
        SensorConfigSettings sensorConfigSettings = configSettingsStatusResult != null
                ? configSettingsStatusResult.getSensorConfigSettings()
                : null;
        postVisitSensorsController.start(notifyVisitRequest.getVisit(), sensorConfigSettings);
    }

    @Override
    public void stop() {
        // The finish callbacks are not told; they stay registered until a later finish.
        postVisitSensorsController.stop();
    }
}
