package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One event uploading run: for each event type it zips and merges the finished event files, then
 * sends the zipped files to S3. Run by EventUploadingGcmService and EventUploadingJobService.
 */
public class EventUploadingTask {

    /**
     * Held while event files are zipped and sent, and by VisitAnnotatorTask while it annotates and
     * renames them, so neither works on files the other is changing.
     */
    public static final ReentrantLock EVENT_FILES_LOCK = new ReentrantLock();

    /**
     * Bucket used when the EVENT_UPLOAD section of the config names none.
     */
    static final String DEFAULT_BUCKET = "quinoa-events";

    private static final Tracer TRACER = new Tracer(EventUploadingTask.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final AppContext appContext;
    private final ScheduledServiceManager scheduledServiceManager;
    private final TimeHelper timeHelper;
    private final FileUtil fileUtil;
    private final EventItemFileUploaderHttp eventItemFileUploaderHttp;
    private final DataCollectionVerification dataCollectionVerification;
    private final EventUploadingFilePreparer eventUploadingFilePreparer;
    private final GeneralEventLogger generalEventLogger;
    private final UserDataManager userDataManager;

    /**
     * appContext is null when there is no config or no user id; such a run uploads nothing.
     */
    public EventUploadingTask(QuinoaContext quinoaContext, AppContext appContext,
                              ScheduledServiceManager scheduledServiceManager, TimeHelper timeHelper,
                              FileUtil fileUtil, EventItemFileUploaderHttp eventItemFileUploaderHttp,
                              DataCollectionVerification dataCollectionVerification,
                              EventUploadingFilePreparer eventUploadingFilePreparer,
                              GeneralEventLogger generalEventLogger, UserDataManager userDataManager) {
        this.quinoaContext = quinoaContext;
        this.appContext = appContext;
        this.scheduledServiceManager = scheduledServiceManager;
        this.timeHelper = timeHelper;
        this.fileUtil = fileUtil;
        this.eventItemFileUploaderHttp = eventItemFileUploaderHttp;
        this.dataCollectionVerification = dataCollectionVerification;
        this.eventUploadingFilePreparer = eventUploadingFilePreparer;
        this.generalEventLogger = generalEventLogger;
        this.userDataManager = userDataManager;
    }

    /**
     * Returns true when every event type's files were sent or there was nothing to send. A run
     * without wifi that loses the draw for uploading over mobile data returns false.
     */
    public boolean doJob(boolean checkDataCollection, boolean forceUpload) {
        // Zipped files are named after the user, and the lines added while preparing them carry
        // the app context, so nothing is prepared without both.
        if (appContext == null || !userDataManager.hasUserId()) {
            // A skipped run returns false and saves neither execution time.
            generalEventLogger.logNoLoc(EventTypes.SERVICE_SKIP, EventUploadingTask.class, "doJob", "No app context or user id.");
            // A skipped run still ends a verification, reported as a failure.
            if (checkDataCollection) {
                reportVerification(false);
            }
            return false;
        }

        long startTime = timeHelper.getCurrentTimeInMills();
        boolean success;
        // Waits for VisitAnnotatorTask to release the lock; the finally releases it even when
        // preparing or sending throws.
        EVENT_FILES_LOCK.lock();
        try {
            success = prepareAndUploadFiles(forceUpload);
        } finally {
            EVENT_FILES_LOCK.unlock();
        }
        // The time includes any wait for the lock.
        TRACER.trace("Success: " + success + " after " + (timeHelper.getCurrentTimeInMills() - startTime) + " ms");

        // The GCM service's TAG is used from both services, as it is the tag its scheduling reads.
        scheduledServiceManager.saveLastExecutionTime(EventUploadingGcmService.TAG);
        // The success time only moves when every event type was sent or had nothing to send.
        if (success) {
            scheduledServiceManager.saveLastSuccessExecutionTime(EventUploadingGcmService.TAG);
        }

        if (checkDataCollection) {
            reportVerification(success);
        }
        return success;
    }

    /**
     * Called with EVENT_FILES_LOCK held. forceUpload only affects the chance of uploading over
     * mobile data.
     */
    private boolean prepareAndUploadFiles(boolean forceUpload) {
        // Closes the current general event file, so the events logged so far go out with this run.
        generalEventLogger.rolloverFile();

        ISourceEventData source = new GenericEventItemSource(appContext, EventUploadingTask.class.getSimpleName());
        // Read once, so every event type in the run gets the same chance.
        int percentageChanceOfUploadingWithoutWifi = getPercentageChanceOfUploadingWithoutWifi(forceUpload);
        // A failing type does not stop the loop: every type is still prepared and tried.
        boolean success = true;
        for (EventItemTypes eventItemType : EventItemTypes.values()) {
            EventItemFileDirectory directory = new EventItemFileDirectory(quinoaContext.getEventDirectory(eventItemType));
            // Files are prepared before the wifi check, so zipping happens even when the upload is
            // skipped.
            eventUploadingFilePreparer.prepareFilesForUpload(directory, eventItemType, source);

            Collection<File> zippedFiles = directory.getFiles(EventItemFileTypes.ZIPPED);
            // A new sender per type, so each type's files go under its own remote directory.
            EventItemFileDirectorySenderHttp sender = new EventItemFileDirectorySenderHttp(
                    new EventItemFileSenderS3(buildS3Helper(eventItemType), fileUtil));
            if (!eventItemFileUploaderHttp.uploadLogsCheckForWifi(sender, zippedFiles, percentageChanceOfUploadingWithoutWifi)) {
                TRACER.traceWarning("Uploading " + eventItemType + " files did not succeed");
                success = false;
            }
        }
        return success;
    }

    private int getPercentageChanceOfUploadingWithoutWifi(boolean forceUpload) {
        // A forced upload skips the config and uses ONE_HUNDRED_PERCENT.
        if (forceUpload) {
            return EventItemFileUploaderHttp.ONE_HUNDRED_PERCENT;
        }
        // Without a configured "cellularDataUploadPercent",
        // PERCENTAGE_CHANCE_TO_UPLOAD_WITHOUT_WIFI applies.
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "cellularDataUploadPercent",
                EventItemFileUploaderHttp.PERCENTAGE_CHANCE_TO_UPLOAD_WITHOUT_WIFI);
    }

    S3Helper buildS3Helper(EventItemTypes eventItemType) {
        // The bucket is read from the config once per event type.
        String bucket = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "bucket", DEFAULT_BUCKET);
        return new S3Helper(QuinoaSettingsManager.getInstance().getEventUploadEndpoint(), bucket,
                eventItemType.getRemoteDirectory());
    }

    /**
     * Uploading is the last step of data collection verification, so tracing ends here.
     */
    private void reportVerification(boolean success) {
        dataCollectionVerification.showNotification(success ? "Events uploaded" : "Failed to upload events", false);
        Tracer.setEnabled(false);
    }
}
