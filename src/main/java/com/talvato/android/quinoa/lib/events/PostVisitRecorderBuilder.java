/*
 * Builds recorders for events during a visit. Each recorder writes through an EventItemFile in the
 * regular or high-frequency event directory. Its file manager is keyed by the visit's parent
 * correlation id, id and visit type. Regular recorders use the JSON writer and high-frequency ones
 * the CSV writer. Asynchronous recorders wrap an EventItemRecorder. For regular events, the file
 * type depends on the data-collection decision for the visit: only SKIP_ON_DEPARTURE gives a plain
 * regular file.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.DataCollectionManager;
import com.talvato.android.quinoa.lib.visit.DataCollectionStatus;
import com.talvato.android.quinoa.lib.visit.EventItemFileManagerVisit;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitEventFileUtils;
import com.talvato.android.quinoa.lib.visit.VisitEventsInfoKeeper;

import java.util.Random;

public class PostVisitRecorderBuilder {

    /**
     * Used by the helpers and the regular recorders. createHighFrequencyEventRecorder takes its
     * own context for the directory and info keeper.
     */
    private QuinoaContext quinoaContext;

    public PostVisitRecorderBuilder(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * A new manager with its own Random is made on each call.
     */
    private DataCollectionManager getDataCollectionManager() {
        PersonalizedPlacesManager personalizedPlacesManager = new PersonalizedPlacesManager(quinoaContext);
        LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker = new LocationForPersonalizedPlaceChecker();
        Random random = new Random();
        return new DataCollectionManager(personalizedPlacesManager, locationForPersonalizedPlaceChecker, random);
    }

    /**
     * Each call returns a new writer. createSynchronousRecorder uses two separate instances, one
     * inside VisitEventFileUtils and one for recording.
     */
    private EventItemWriterJson getEventItemJsonWriter() {
        return new EventItemWriterJson(
                new TimeHelper(),
                new EventItemIdGenerator(),
                new DeviceServices(quinoaContext));
    }

    private VisitEventFileUtils getVisitEventFileUtils(EventItemWriterJson eventItemJsonWriter) {
        return new VisitEventFileUtils(new FileUtil(), eventItemJsonWriter);
    }

    public IRecordEventItems createHighFrequencyEventRecorder(QuinoaContext quinoaContext, Visit visit) {
        // VisitEventFileUtils gets a JSON writer here even though this recorder writes CSV.
        VisitEventFileUtils visitEventFileUtils = getVisitEventFileUtils(getEventItemJsonWriter());
        EventItemFileDirectory eventItemFileDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.HIGH_FREQUENCY));
        VisitEventsInfoKeeper visitEventsInfoKeeper = new VisitEventsInfoKeeper(quinoaContext, EventItemTypes.HIGH_FREQUENCY, visitEventFileUtils);

        EventItemFileManagerVisit eventItemFileManagerVisit = new EventItemFileManagerVisit(visitEventsInfoKeeper,
                visit.getParentCorrelationId(), visit.getId(), visit.getVisitType());

        // High-frequency files are always created as REGULAR, never marked for annotation.
        EventItemFile eventItemFile = new EventItemFile(eventItemFileDirectory,
                EventItemFileTypes.REGULAR, eventItemFileManagerVisit,
                EventItemFile.MAX_FILE_SIZE_IN_BYTES,
                EventItemFile.NUM_CHARACTERS_BEFORE_FLUSH);


        // The CSV writer is needed because EventItemWriterJson throws on high-frequency events.
        EventItemRecorder eventItemRecorder = new EventItemRecorder(eventItemFile, new EventItemWriterCsv());
        return new EventItemRecorderAsync(eventItemRecorder);
    }

    public IRecordEventItems createRecorder(Visit visit) {
        // The same recorder as createSynchronousRecorder, wrapped in EventItemRecorderAsync.
        return new EventItemRecorderAsync(createSynchronousRecorder(visit));
    }

    /**
     * The same recorder, writing on the caller's thread.
     */
    public IRecordEventItems createSynchronousRecorder(Visit visit) {

        VisitEventFileUtils visitEventFileUtils = getVisitEventFileUtils(getEventItemJsonWriter());
        EventItemFileDirectory eventItemFileDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));
        VisitEventsInfoKeeper visitEventsInfoKeeper = new VisitEventsInfoKeeper(quinoaContext, EventItemTypes.REGULAR, visitEventFileUtils);

        EventItemFileManagerVisit eventItemFileManagerVisit = new EventItemFileManagerVisit(visitEventsInfoKeeper,
                visit.getParentCorrelationId(), visit.getId(), visit.getVisitType());
        DataCollectionManager dataCollectionManager = this.getDataCollectionManager();
        // The data-collection decision for visit sensor data sets the file type below.
        DataCollectionStatus dataCollectionStatus = dataCollectionManager.shouldCollectData(visit, DataCollectionConfigType.VISIT_SENSOR_DATA);
        // SKIP_ON_DEPARTURE gives a REGULAR file, and every other status gives TO_BE_ANNOTATED.
        EventItemFile eventItemFile = new EventItemFile(eventItemFileDirectory,
                dataCollectionStatus == DataCollectionStatus.SKIP_ON_DEPARTURE ? EventItemFileTypes.REGULAR : EventItemFileTypes.TO_BE_ANNOTATED, eventItemFileManagerVisit,
                EventItemFile.MAX_FILE_SIZE_IN_BYTES,
                EventItemFile.NUM_CHARACTERS_BEFORE_FLUSH);
        return new EventItemRecorder(eventItemFile, getEventItemJsonWriter());
    }

    /**
     * Builds a new UserDataManager from the constructor's context on each call.
     */
    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }
}
