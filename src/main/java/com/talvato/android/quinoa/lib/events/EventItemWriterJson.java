/*
 * Turns one regular event into a single JSON object written to the caller's StringWriter. The
 * object holds the event type, then common attributes taken from the source's AppContext, the
 * clock, the device services and a newly generated id, and last a nested "details" object that the
 * event fills in itself. Only the regular-event overload produces output; the high-frequency
 * overload throws.
 */
package com.talvato.android.quinoa.lib.events;

import android.os.Build;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.io.IOException;
import java.io.StringWriter;

public class EventItemWriterJson implements IWriteEventItems {

    private TimeHelper timeHelper;
    private EventItemIdGenerator eventItemIdGenerator;
    private DeviceServices deviceServices;

    public EventItemWriterJson(TimeHelper timeHelper, EventItemIdGenerator eventItemIdGenerator, DeviceServices deviceServices) {
        this.timeHelper = timeHelper;
        this.eventItemIdGenerator = eventItemIdGenerator;
        this.deviceServices = deviceServices;
    }

    @Override
    public void write(StringWriter writer, ISourceEventData source, IHaveEventData event) {
        try {
            // The JsonWriter wraps the caller's writer, so the JSON text lands in that
            // StringWriter, where the caller reads it.
            JsonWriter jsonWriter = new JsonWriter(writer);

            jsonWriter.beginObject();
            jsonWriter.name("event_type").value(event.getEventType().getValue());
            writeCommonAttributes(jsonWriter, source, event);
            jsonWriter.endObject();

        } catch (IOException e) {
            // An IOException is rethrown unchecked so the interface method needs no throws clause.
            // The writer may already hold part of the object when this happens.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(StringWriter writer, ISourceEventData source, IHaveHighFrequencyEventData event) {
        // High-frequency events are never written here. PostVisitRecorderBuilder pairs its
        // high-frequency recorder with EventItemWriterCsv instead.
        throw new UnsupportedOperationException("Invalid operation");
    }

    private void writeCommonAttributes(JsonWriter jsonWriter, ISourceEventData source, IHaveEventData event) throws IOException {
        // Concatenating with "" records the version as a JSON string, whatever type the service
        // returns.
        jsonWriter.name("gps_version").value("" + deviceServices.getGooglePlayServicesVersion());
        // A new id is generated on each write, so writing the same event twice gives two different
        // event_id values.
        jsonWriter.name("event_id").value(eventItemIdGenerator.generate());
        jsonWriter.name("capture_time").value(event.getCaptureTime().getTime());
        jsonWriter.name("event_time").value(event.getEventTime().getTime());
        jsonWriter.name("config_id").value(source.getAppContext().getConfigId());
        jsonWriter.name("user_id").value(source.getAppContext().getUserId());
        jsonWriter.name("parent_event_type").value(source.getAppContext().getParentEventTypes().getId());
        jsonWriter.name("third_party_user_id").value(source.getAppContext().getThirdPartyUserId());
        jsonWriter.name("ad_user_id").value(source.getAppContext().getAdUserIdIfLimitAdTrackingDisabled());
        jsonWriter.name("app_id").value(source.getAppContext().getAppId());

        // write_time is read from the clock at serialization time. capture_time and event_time
        // come from the event itself.
        jsonWriter.name("write_time").value(timeHelper.getCurrentTimeInMills());
        jsonWriter.name("seconds_from_gmt").value(timeHelper.getGmtOffsetInSeconds());

        jsonWriter.name("app_version").value(source.getAppContext().getAppVersion());
        jsonWriter.name("sdk_version").value(source.getAppContext().getSdkVersion());
        jsonWriter.name("platform_version").value(Build.VERSION.SDK_INT);
        jsonWriter.name("standby_bucket").value(deviceServices.determineAppStandbyBucket());
        jsonWriter.name("details");
        jsonWriter.beginObject();
        // Each source.getAppContext() call above may build a fresh AppContext;
        // GeneralEventItemSource does. Here it is fetched once and used for both the visit check
        // and the visit data.
        AppContext appContext = source.getAppContext();

        // Inside a visit, the event also receives the visit data so it can add correlation and
        // visit ids to its details. Its fields go into the "details" object opened just above,
        // which must be closed after it.
        if(appContext.isInVisit()) {
            event.writeDetails(jsonWriter, appContext.getVisitData());
        } else {
            event.writeDetails(jsonWriter);
        }

        jsonWriter.endObject();
    }
}
