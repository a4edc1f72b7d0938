package com.talvato.android.quinoa.lib.components.installedapps;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Emits one installed apps event when started, then marks the collection as done so the builder
 * refuses another one for seven days.
 */
public class InstalledAppsEventProducer implements IControlComponentSourceEventProducers {

	private final List<IRecordEventData> eventCallbacks = new ArrayList<>();
	private final AppContext appContext;
	private final InstalledAppsEventDetailLoader detailLoader;
	private final EventTriggerByIntervalController eventTriggerController;
	private boolean isStarted;

	public InstalledAppsEventProducer(AppContext appContext,
	                                  InstalledAppsEventDetailLoader detailLoader,
	                                  EventTriggerByIntervalController eventTriggerController) {
		this.appContext = appContext;
		this.detailLoader = detailLoader;
		this.eventTriggerController = eventTriggerController;
	}

	@Override
	public void addCallback(IRecordEventData callback) {
		eventCallbacks.add(callback);
	}

	@Override
	public void removeCallback(IRecordEventData callback) {
		eventCallbacks.remove(callback);
	}

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public String getName() {
		return "InstalledApps";
	}

	@Override
	public EventComponentStatuses getStatus() {
		return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
	}

	@Override
	public SensorComponentTypes getType() {
		return SensorComponentTypes.INSTALLED_APPS;
	}

	@Override
	public void start(QuinoaContext quinoaContext) {
		// A repeated start without stop emits nothing, so each start/stop cycle gives at most one
		// event.
		if (isStarted) {
			return;
		}
		// Set before loading, so a callback that calls start again returns at once.
		isStarted = true;

		// The package list is loaded synchronously on the calling thread, once per start.
		InstalledAppsEventData eventData = new InstalledAppsEventData(new Date(), detailLoader.load());
		for (IRecordEventData callback : eventCallbacks) {
			callback.onEventOccured(this, eventData);
		}
		// Marked only after every callback ran. If the load or a callback throws, no trigger is
		// set, and a later build may collect again.
		eventTriggerController.setTriggered(InstalledAppsEventData.EVENT_NAME);
	}

	@Override
	public void stop(QuinoaContext quinoaContext) {
		// Stopping only clears the flag. Callbacks stay registered.
		isStarted = false;
	}

	@Override
	public String toString() {
		return "InstalledAppsEventProducer{" +
				"eventCallbacks=" + eventCallbacks +
				", appContext=" + appContext +
				", isStarted=" + isStarted +
				'}';
	}
}
