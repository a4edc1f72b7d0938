/*
 * Handles visit event files on disk: it serializes an event as one JSON line and appends it to a
 * file, and finds a file in the same directory that shares the token after the first underscore of
 * a given name. Writing goes through the injected FileUtil, which is also handed out to callers.
 */
package com.talvato.android.quinoa.lib.visit;

import android.text.TextUtils;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;

public class VisitEventFileUtils {

    private static final Tracer TRACER = new Tracer("VisitEventFileUtils");

    private FileUtil fileUtil;
    private EventItemWriterJson eventItemWriterJson;

    public VisitEventFileUtils(FileUtil fileUtil, EventItemWriterJson eventItemWriterJson) {
        this.fileUtil = fileUtil;
        this.eventItemWriterJson = eventItemWriterJson;
    }

    /**
     * Returns the first listed file whose name contains the token, or null when none matches or
     * the directory cannot be listed; listFiles order is not defined, so with several matches any
     * one may come back.
     */
    private File getFileContainingName(File directory, final String name) {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(name);
            }
        });

        return files != null && files.length > 0 ? files[0] : null;
    }

    public boolean appendEvent(File file, ISourceEventData itemEntry, BaseEventData visitEventData) {
        StringWriter stringWriter = new StringWriter();
        eventItemWriterJson.write(stringWriter, itemEntry, visitEventData);
        // The newline keeps one event per line; the method returns false only when the append
        // throws IOException.
        stringWriter.write("\n");
        String data = stringWriter.toString();
        TRACER.trace("Appending event " + data + " to " + file.getName());
        try {

            fileUtil.appendToFile(file, data);

        } catch (IOException ex) {
            TRACER.traceError(ex);
            return false;
        }
        return true;
    }

    public FileUtil getFileUtil() {
        return fileUtil;
    }

    public File getFileWithSimilarName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        File file = new File(name);
        String pathSeparatorRegex = "\\\\|" + File.separator;
        // Splits on slash, backslash and pipe. For "dir/abc_123.json" the last part is
        // "abc_123.json", the part after the first underscore is "123.json", and the search token
        // is "123"; no underscore, or other than exactly one dot after it as in "abc_1.2.json",
        // gives null.
        String[] pathParts = name.split("[\\" + pathSeparatorRegex + "]");

        String fileName = pathParts[pathParts.length - 1];
        String[] fileNameParts = fileName.split("_", 2);

        if (fileNameParts.length != 2) {
            return null;
        }

        fileNameParts = fileNameParts[1].split("\\.");

        if (fileNameParts.length != 2) {
            return null;
        }

        // A bare name with no directory part has no parent to search.
        if (file.getParentFile() == null) {
            return null;
        }

        return getFileContainingName(file.getParentFile(), fileNameParts[0]);
    }

    public boolean isAnnotated(File file) {
        return EventItemFileTypes.REGULAR.is(file);
    }
}
