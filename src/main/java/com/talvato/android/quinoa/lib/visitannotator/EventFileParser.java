package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the logic for parsing contents of a file which stores logged events.
 * Each line is expected to be a json object with "event_type", "event_time" and "details",
 * mapped to an {@link EventFromFile}; lines that cannot be parsed are skipped.
 */
public class EventFileParser {

    private static final Tracer TRACER = new Tracer(EventFileParser.class.getSimpleName());

    private int visitId;
    private String correlationId;
    private String parentCorrelationId;

    /**
     * Any read failure is logged and treated as an empty file, so parse returns no events instead
     * of throwing.
     */
    private List<String> getLinesFromFile(File file, FileUtil fileUtil) {
        try {
            return fileUtil.readLinesFromFile(file);
        } catch (Exception e) {
            TRACER.traceError(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns null for a line GSON cannot parse, and the caller drops it.
     */
    private EventFromFile parseForEvent(String json) {
        EventFromFile eventFromFile;
        try {
            eventFromFile = GlobalGson.INSTANCE.fromJson(json, EventFromFile.class);
        } catch (Exception e) {
            TRACER.trace("Invalid json: " + json);

            TRACER.traceError(e);
            eventFromFile = null;
        }
        return eventFromFile;
    }

    private List<EventFromFile> getEventsFromFile(File file, FileUtil fileUtil) {
        List<EventFromFile> eventsFromFile = new ArrayList<>();
        List<String> fileLines = getLinesFromFile(file, fileUtil);
        for (String line : fileLines) {
            EventFromFile eventFromFile = parseForEvent(line);
            if (eventFromFile != null) {
                // Assumes IDs are attached to all events for a particular file
                if (eventFromFile.getDetails() != null) {
                    this.visitId = eventFromFile.getDetails().getVisitId();
                    this.correlationId = eventFromFile.getDetails().getCorrelationId();
                    this.parentCorrelationId = eventFromFile.getDetails().getParentCorrelationId();
                }

                eventsFromFile.add(eventFromFile);
            }
        }

        return eventsFromFile;
    }

    public ParsedEventFileData parse(File file, FileUtil fileUtil) {
        // The fields are cleared first, so a file without IDs does not report the previous file's.
        visitId = 0;
        correlationId = null;
        parentCorrelationId = null;
        List<EventFromFile> events = getEventsFromFile(file, fileUtil);
        // The IDs come from this parser's fields, which are filled while the file is read.
        return new ParsedEventFileData(events, visitId, correlationId, parentCorrelationId);
    }
}
