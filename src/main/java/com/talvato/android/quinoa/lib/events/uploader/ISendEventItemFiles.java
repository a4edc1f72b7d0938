package com.talvato.android.quinoa.lib.events.uploader;

import java.io.File;

/**
 * Sends one event file somewhere. Implementations return true only when the file was sent.
 */
public interface ISendEventItemFiles {

    /**
     * Only the boolean reports a failure; its cause is not returned.
     */
    boolean sendFile(File file);
}
