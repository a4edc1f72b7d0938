package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingTask;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.visit.VisitToTimedPullerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@code VisitAnnotatorTask} is run every so often and it is responsible for two things:
 * <ol>
 * <li>Annotate all events files, except the one we are currently pulling from the sensors.</li>
 * <li>Trigger uploading when running data collection verification.</li>
 * </ol>
 */
public class VisitAnnotatorTask {

    protected final Tracer tracer = new Tracer(VisitAnnotatorTask.class.getSimpleName());
    private final VisitAnnotatorManager annotatorManager;
    private final DataCollectionVerification dataCollectionVerification;
    private final EventItemFileDirectory eventItemFileDirectory;
    private final PeriodicServiceScheduler periodicServiceScheduler;
    private final GeneralEventLogger generalEventLogger;
    private final ScheduledServiceManager scheduledServiceManager;

    VisitAnnotatorTask(VisitAnnotatorManager annotatorManager,
                       DataCollectionVerification dataCollectionVerification,
                       EventItemFileDirectory eventItemFileDirectory,
                       PeriodicServiceScheduler periodicServiceScheduler,
                       ScheduledServiceManager scheduledServiceManager) {
        this.annotatorManager = annotatorManager;
        this.dataCollectionVerification = dataCollectionVerification;
        this.eventItemFileDirectory = eventItemFileDirectory;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.scheduledServiceManager = scheduledServiceManager;
        this.generalEventLogger = GeneralEventLogger.INSTANCE;
    }

    /**
     * If another holder has the event-file lock, the run returns false without touching files. No
     * execution time is saved in that case.
     */
    public boolean doJob(boolean isDataCollectionVerification) {
        if (EventUploadingTask.EVENT_FILES_LOCK.isLocked()) {
            generalEventLogger.logNoLoc(EventTypes.SERVICE_SKIP, VisitAnnotatorTask.class, "doJob", "Lock already acquired.");
            return false;
        }

        boolean success;
        // The lock is held while files are listed, renamed and annotated, so code taking the same
        // lock never sees them half-processed.
        EventUploadingTask.EVENT_FILES_LOCK.lock();
        try {
            Collection<File> filesToBeAnnotated = getFilesNeedingAnnotation();

            filesToBeAnnotated = filterAndProcessInvalidFilesBeforeAnnotation(filesToBeAnnotated);

            success = annotatorManager.annotate(filesToBeAnnotated);
        } finally {
            // ensure we unlock EVENT_FILES_LOCK regardless of any exception
            EventUploadingTask.EVENT_FILES_LOCK.unlock();
        }

        tracer.trace("Success: " + success);

        // Upload is triggered only after the lock is released.
        if (isDataCollectionVerification) {
            triggerEventUploading(success);
        }

        // Every run that gets past the lock records its time, success or not. The GCM service's
        // TAG is used even when this runs from the job service.
        scheduledServiceManager.saveLastExecutionTime(VisitAnnotatorGcmService.TAG);

        if (success) {
            scheduledServiceManager.saveLastSuccessExecutionTime(VisitAnnotatorGcmService.TAG);
        }

        return success;
    }

    private Collection<File> getFilesNeedingAnnotation() {
        Collection<File> filesToBeAnnotated = eventItemFileDirectory.getFiles(EventItemFileTypes.TO_BE_ANNOTATED);
        // Null when no regular event recorder exists.
        File fileUsedForActivePulling = getActiveSensorPullingFile();
        // disregard the file being currently pulled from the sensors
        return new FileUtil().getFilesExcept(filesToBeAnnotated, fileUsedForActivePulling);
    }

    /**
     * This method performs checks on the files prior to them being sent for annotation.
     *
     * Files whose last modified time is more than 2 days old are removed from the list of files needing annotation
     * and marked as annotated, allowing them to be uploaded.
     *
     * @param filesToBeAnnotated The files that are awaiting annotation
     * @return Filtered collection of files that should be annotated
     */
    private Collection<File> filterAndProcessInvalidFilesBeforeAnnotation(Collection<File> filesToBeAnnotated) {

        Collection<File> returnFiles = filesToBeAnnotated;

        synchronized (EventUploadingTask.EVENT_FILES_LOCK) {
            boolean processFiles = false;
            List<File> invalidFiles = new ArrayList<>();

            // Example: twoDaysAgo is now minus 172,800,000 ms. A file modified 49 hours ago is
            // renamed to REGULAR without annotation, while one modified 47 hours ago goes on to be
            // annotated.
            long twoDaysAgo = System.currentTimeMillis() - TimeConstants.DAY.numMs(2);

            for (File file : filesToBeAnnotated) {
                if (file.lastModified() < twoDaysAgo) {
                    processFiles = true;
                    invalidFiles.add(file);
                }
            }

            // no files means we have no work to do
            if (processFiles) {
                ArrayList<File> autoVerifyFilesRemoved = new ArrayList<>();
                // Work on a copy so the caller's collection is not changed.
                autoVerifyFilesRemoved.addAll(filesToBeAnnotated);

                for (File file : invalidFiles) {
                    autoVerifyFilesRemoved.remove(file);
                    // If this rename fails, the file is still dropped from this run's list. It
                    // stays TO_BE_ANNOTATED and is picked up again next run.
                    annotatorManager.markFileAsAnnotated(file);
                }

                returnFiles = autoVerifyFilesRemoved;
            }
        }

        return returnFiles;
    }

    File getActiveSensorPullingFile() {
        // Static recorder owned by VisitToTimedPullerService. Its active file is still being
        // written, so it must not be annotated or renamed.
        IRecordEventItems recorder = VisitToTimedPullerService.regularEventDataRecorder;
        return recorder != null ? recorder.getActiveFile() : null;
    }

    /**
     * On success, uploading is started at once and a notification is shown. On failure, only a
     * failure notification is shown and tracing is turned off, ending the verification output.
     */
    private void triggerEventUploading(boolean success) {
        if (success) {
            periodicServiceScheduler.triggerInstantEventUploading(true, false);
            dataCollectionVerification.showNotification("Uploading events...", true);
        } else {
            dataCollectionVerification.showNotification("Failed to annotate events", false);

            // we are sure this is data collection verification at this point
            Tracer.setEnabled(false);
        }
    }
}
