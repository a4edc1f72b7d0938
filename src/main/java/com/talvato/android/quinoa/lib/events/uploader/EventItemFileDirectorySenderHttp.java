/*
 * Uploads a batch of event files and reduces the outcome to one of three results: NO_FILES for an
 * empty collection, SUCCESSFUL when no file failed, and FAILED otherwise. The public send wraps
 * the given sender in a retry sender that allows three attempts per file and deletes each file it
 * uploads. This class itself deletes files that are too short to send, and failed files older than
 * the keep window. A file whose send throws stays on disk for a later run.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.util.Collection;

public class EventItemFileDirectorySenderHttp {

    private static final Tracer TRACER = new Tracer(EventItemFileDirectorySenderHttp.class.getSimpleName());

    /**
     * Failed uploads are kept for this many days so later runs can retry them; after that they are
     * deleted.
     */
    private static final int KEEP_FILES_DAYS = 7;
    /**
     * Files under this many bytes are discarded without upload and do not count as failures.
     */
    private static final long MIN_FILE_LENGTH = 200;

    private ISendEventItemFiles iSendEventItemFiles;

    public EventItemFileDirectorySenderHttp(ISendEventItemFiles iSendEventItemFiles) {
        this.iSendEventItemFiles = iSendEventItemFiles;
    }

    private void deleteIfTooOld(File file) {
        // Cutoff timestamp: a failed file last modified before now minus seven days is removed.
        long maxAgeMs = System.currentTimeMillis() - TimeConstants.DAY.numMs(KEEP_FILES_DAYS);
        if (file.lastModified() < maxAgeMs) {
            TRACER.trace("Deleting file " + file.getName() + " more than " + KEEP_FILES_DAYS + " days old - " + file.lastModified());
            file.delete();
        }
    }

    private boolean fileTooSmall(File file) {
        return file.length() < MIN_FILE_LENGTH;
    }

    public EventItemFileDirectorySenderHttpResults send(Collection<File> files) {
        // Three attempts per file; the retry wrapper deletes a file once it is sent.
        EventItemFileSenderWithRetry eventItemFileSenderWithRetry = new EventItemFileSenderWithRetry(iSendEventItemFiles, 3);
        return send(eventItemFileSenderWithRetry, files);
    }

    /**
     * Takes the sender directly, so a caller in this package can pass one without the retry
     * wrapper.
     */
    EventItemFileDirectorySenderHttpResults send(ISendEventItemFiles iSendEventItemFiles, Collection<File> files) {
        boolean allSuccessful = true;

        if (files.size() == 0) {
            return EventItemFileDirectorySenderHttpResults.NO_FILES;
        }

        for (File file : files) {
            TRACER.trace("Sending file " + file.getAbsolutePath());
            try {
                if (fileTooSmall(file)) {
                    TRACER.trace("File is too small " + file.length());
                    // The short file is removed and skipped while allSuccessful stays unchanged,
                    // so a batch made only of short files reports SUCCESSFUL.
                    file.delete();
                    continue;
                }

                boolean fileUploadSuccessful = iSendEventItemFiles.sendFile(file);

                if (!fileUploadSuccessful) {
                    allSuccessful = false;
                    deleteIfTooOld(file);
                }
            } catch (Exception e) {
                // An exception marks the batch failed but, unlike a plain false result, leaves the
                // file in place whatever its age.
                TRACER.traceError(e);
                allSuccessful = false;
            }
        }

        return (allSuccessful ? EventItemFileDirectorySenderHttpResults.SUCCESSFUL : EventItemFileDirectorySenderHttpResults.FAILED);
    }

}
