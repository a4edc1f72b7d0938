/*
 * Decorates another sender with up to a fixed number of attempts per file and deletes the file
 * once an attempt succeeds. It returns true only when the file was both sent and deleted.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;

public class EventItemFileSenderWithRetry implements ISendEventItemFiles {
    private static final Tracer TRACER = new Tracer(EventItemFileSenderWithRetry.class.getSimpleName());
    private final ISendEventItemFiles innerSender;
    /**
     * Set only by the public constructor, which rejects values below 1.
     */
    private int numRetries;

    public EventItemFileSenderWithRetry(ISendEventItemFiles iSendEventItemFiles, int numRetries) {
        this(iSendEventItemFiles);
        if (numRetries < 1) {
            throw new IllegalArgumentException("numRetries must be greater than 1, value passed: " + numRetries);
        }
        this.numRetries = numRetries;
    }

    @Override
    public boolean sendFile(File file) {
        return sendFile(file, this.numRetries);
    }

    /**
     * Once an attempt succeeds, later iterations stop calling the inner sender and only retry the
     * delete. For example, with three attempts, a send on the first try followed by a failed
     * delete leaves two more delete tries. A file that was sent but never deleted yields false.
     */
    protected boolean sendFile(File file, int numRetries) {
        boolean serviceResult = false;

        for (int i = 0; i < numRetries; i++) {
            TRACER.trace("Attempting to send file number: " + i + "/" + numRetries);
            if (!serviceResult) {
                serviceResult = innerSender.sendFile(file);
                if (serviceResult) {
                    TRACER.trace("File sent: " + file.getAbsolutePath());
                }
            }
            if (serviceResult) {
                final boolean deleteResult = file.delete();
                if (deleteResult) {
                    TRACER.trace("File deleted: " + file.getAbsolutePath());
                    return true;
                }
            }
        }
        TRACER.trace("Inner sender not successful, file: " + file.getAbsolutePath());
        return false;
    }

    /**
     * Stores the inner sender only; the public constructor chains to it and then sets the attempt
     * count.
     */
    EventItemFileSenderWithRetry(ISendEventItemFiles iSendEventItemFiles) {
        this.innerSender = iSendEventItemFiles;
    }
}
