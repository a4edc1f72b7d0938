/*
 * Prepares a directory of event files for upload in two steps: first it compresses the regular
 * files, then it merges the gzipped files under a size limit. Before zipping it leaves out files
 * that are still in use. These are the visit detector's current file, the high-frequency sensor
 * recorder's active file when a recorder exists, and the files the visit events info keeper
 * reports as excluded. The keeper, zipper and file manager are built fresh on every call through
 * package-private factory methods that can be overridden.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.DirectoryLogZipper;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.IManageEventItemFiles;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitEventFileUtils;
import com.talvato.android.quinoa.lib.visit.VisitEventsInfoKeeper;
import com.talvato.android.quinoa.lib.visit.VisitToTimedPullerService;
import com.talvato.android.quinoa.lib.visitannotator.EventFileParser;

import java.io.File;
import java.util.Collection;

class EventUploadingFilePreparer {

    /**
     * Equals 10,485,760 bytes and is passed to concatenateGzippedFiles as its size limit.
     */
    static final int MAX_GZ_CONCATENATED_FILE_SIZE_IN_BYTES = 5 * 1024 * 1024 * 2; //10 mb

    private final QuinoaContext quinoaContext;
    private final FileUtil fileUtil;
    private final TimeHelper timeHelper;
    private final EventFileParser eventFileParser;

    EventUploadingFilePreparer(QuinoaContext quinoaContext, FileUtil fileUtil, TimeHelper timeHelper, EventFileParser eventFileParser) {
        this.quinoaContext = quinoaContext;
        this.fileUtil = fileUtil;
        this.timeHelper = timeHelper;
        this.eventFileParser = eventFileParser;
    }

    private void concatenateZippedFiles(EventItemFileDirectory eventDataFileDirectory) {
        // Picks up every zipped file in the directory, including those the zipping step has just
        // produced.
        Collection<File> gzippedFiles = eventDataFileDirectory.getFiles(EventItemFileTypes.ZIPPED);
        fileUtil.concatenateGzippedFiles(gzippedFiles, MAX_GZ_CONCATENATED_FILE_SIZE_IN_BYTES);
    }

    private Collection<File> getFilesExceptExcludedFromZippingEventFiles(EventItemTypes eventType, Collection<File> files, ISourceEventData eventData) {
        VisitEventsInfoKeeper visitEventsInfoKeeper = getVisitEventsInfoKeeper(eventType);
        // Called once per preparation with the parser and the event source; its result lists the
        // files held back from zipping.
        Collection<File> excludedFiles = visitEventsInfoKeeper.removeInvalidAndGetExcludedFromZippingVisitEventFiles(eventFileParser, eventData);
        return fileUtil.getFilesExcept(files, excludedFiles);
    }

    private Collection<File> getFilesToZip(EventItemFileDirectory eventDataFileDirectory, EventItemTypes eventType, ISourceEventData eventData) {
        Collection<File> files = eventDataFileDirectory.getFiles(EventItemFileTypes.REGULAR);
        // Each exclusion narrows the previous list in turn: first the visit detector's current
        // file, then the high-frequency recorder's active file.
        Collection<File> visitDetectorExceptFiles = fileUtil.getFilesExcept(files, getVisitDetectorFile(quinoaContext));
        Collection<File> allExceptFiles = fileUtil.getFilesExcept(visitDetectorExceptFiles, getActiveHighFrequencySensorsPullingFile());
        // The last filter comes from the visit events keeper for this event type.
        return getFilesExceptExcludedFromZippingEventFiles(eventType, allExceptFiles, eventData);
    }

    private void zipFiles(EventItemFileDirectory eventDataFileDirectory, EventItemTypes eventType, ISourceEventData eventData) {
        // The zipper is bound to this directory, the app id and the current user id.
        DirectoryLogZipper directoryLogZipper = getDirectoryLogZipper(eventDataFileDirectory);
        Collection<File> filesToZip = getFilesToZip(eventDataFileDirectory, eventType, eventData);
        directoryLogZipper.compressDirectory(filesToZip, fileUtil);
    }

    File getActiveHighFrequencySensorsPullingFile() {
        // Reads a static field of the puller service, so the result depends on whether that
        // service has set a recorder, and is null when it has not.
        IRecordEventItems highFrequencySensorsRecorder = VisitToTimedPullerService.highFrequencyEventDataRecorder;
        return highFrequencySensorsRecorder != null ? highFrequencySensorsRecorder.getActiveFile() : null;
    }

    DirectoryLogZipper getDirectoryLogZipper(EventItemFileDirectory eventDataFileDirectory) {
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        String userId = userDataManager.getUserId();
        // A new UserDataManager is created on each call, so the user id is read fresh every time.
        return new DirectoryLogZipper(eventDataFileDirectory.getDirectory(), quinoaContext.getAppId(), userId);
    }

    IManageEventItemFiles getEventDataFileKeeper(QuinoaContext quinoaContext, String moduleName) {
        // Creates a persistent manager for the named module; here it is used only to look up the
        // visit detector's current file.
        return new EventItemFileManagerPersistent(quinoaContext, moduleName);
    }

    File getVisitDetectorFile(QuinoaContext quinoaContext) {
        IManageEventItemFiles visitDetectorFileKeeper = getEventDataFileKeeper(quinoaContext, VisitDetector.TAG);
        return visitDetectorFileKeeper.getCurrentFile();
    }

    VisitEventsInfoKeeper getVisitEventsInfoKeeper(EventItemTypes eventType) {
        // Builds a JSON writer with a time helper, a new id generator and device services to hand
        // the keeper its file utilities.
        VisitEventFileUtils visitEventFileUtils = new VisitEventFileUtils(fileUtil, new EventItemWriterJson(timeHelper, new EventItemIdGenerator(), new DeviceServices(quinoaContext)));
        return new VisitEventsInfoKeeper(quinoaContext, eventType, visitEventFileUtils);
    }

    void prepareFilesForUpload(EventItemFileDirectory eventDataFileDirectory, EventItemTypes eventType, ISourceEventData eventData) {
        // Zipping runs first so that the concatenation step sees the newly zipped files.
        zipFiles(eventDataFileDirectory, eventType, eventData);
        concatenateZippedFiles(eventDataFileDirectory);
    }
}
