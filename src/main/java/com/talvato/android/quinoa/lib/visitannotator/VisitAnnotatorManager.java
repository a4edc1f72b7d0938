/*
 * Adds events from the reverse-geocoding and demographic annotators to visit event files that
 * still await annotation. When a file is fully annotated, it is renamed from the to-be-annotated
 * prefix to the regular one. build reads the reverse-geocoding switch from the sensor config and
 * assembles the annotator list. annotate(Collection) walks the files, and annotate(File) runs
 * every annotator on one parsed file and appends each new event to it. Files that fail keep their
 * name and are picked up again on later runs until they are at least seven days old, when they are
 * deleted.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import android.location.Geocoder;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.VisitSourceEventData;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitEventFileUtils;
import com.talvato.android.quinoa.lib.visitannotator.demographic.DemographicAnnotator;
import com.talvato.android.quinoa.lib.visitannotator.geocode.ReverseGeocodedAnnotator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * VisitAnnotatorManager manages how events get annotated.
 * It keeps reference of all the annotators. Then when a request to annotate is made it goes through the list of {@code VisitAnnotator}
 * asking it to check if the event type it represents was already annotated and if not asks it to do its job.
 */
public class VisitAnnotatorManager {

    private static final String TAG = "VisitAnnotatorManager";

    /**
     * Age, by last-modified time, at which a file that still fails annotation is deleted instead
     * of being kept for another try.
     */
    static final long TRY_TO_ANNOTATE_TIME_MS = TimeConstants.DAY.numMs(7);

    private static final Tracer TRACER = new Tracer(TAG);
    /**
     * Run in array order for each file; every one must succeed, skip or find its event already
     * present for the file to count as annotated.
     */
    private VisitAnnotator[] visitAnnotators;
    private EventFileParser eventFileParser;
    private VisitEventFileUtils visitEventFileUtils;
    private ISourceEventData iSourceEventData;

    /**
     * Package-private static factory, so a new parser is made on each build.
     */
    static EventFileParser getEventFileParser() {
        return new EventFileParser();
    }

    public static VisitAnnotatorManager build(QuinoaContext quinoaContext, ISourceEventData iSourceEventData, UserDataManager userDataManager) {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        SensorConfigSettings sensorConfigSettings = configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;

        boolean reverseGeocodingEnabled = false;
        // Reverse geocoding stays off unless the config has a reverse-geocoding general section
        // whose "enabled" value is present and true; any missing piece leaves it false.
        if (sensorConfigSettings != null && sensorConfigSettings.getGeneralSections() != null) {
            GeneralConfigSection reverseGeocodingSection = (GeneralConfigSection) sensorConfigSettings.getGeneralSections().get(GeneralConfigType.REVERSE_GEOCODING.toString());

            if (reverseGeocodingSection != null) {
                Boolean reverseGeocodingEnabledValue = reverseGeocodingSection.getBooleanValue("enabled");
                if (reverseGeocodingEnabledValue != null) {
                    reverseGeocodingEnabled = reverseGeocodingEnabledValue;
                }
            }
        }

        List<VisitAnnotator> visitAnnotators = new ArrayList<>();

        if (reverseGeocodingEnabled) {
            // Addresses are requested in the US locale whatever the device's own locale is.
            Geocoder geocoder = new Geocoder(quinoaContext.getContext().getApplicationContext(), Locale.US);
            visitAnnotators.add(new ReverseGeocodedAnnotator(geocoder));
        }

        // The demographic annotator is always added, after the geocoding one when that is enabled.
        visitAnnotators.add(new DemographicAnnotator(userDataManager.getDemographicData()));

        VisitAnnotator[] visitAnnotatorsArray = visitAnnotators.toArray(new VisitAnnotator[visitAnnotators.size()]);
        // The file utils built here append annotation events through this JSON writer, and their
        // FileUtil is also handed to the parser in annotate(File).
        EventItemWriterJson writerJson = new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(), new DeviceServices(quinoaContext));
        VisitEventFileUtils visitEventFileUtils = new VisitEventFileUtils(new FileUtil(), writerJson);
        EventFileParser eventFileParser = getEventFileParser();
        return new VisitAnnotatorManager(eventFileParser, visitEventFileUtils, iSourceEventData, visitAnnotatorsArray);
    }

    public VisitAnnotatorManager(
            EventFileParser eventFileParser,
            VisitEventFileUtils visitEventFileUtils,
            ISourceEventData iSourceEventData,
            VisitAnnotator... visitAnnotators) {
        this.eventFileParser = eventFileParser;
        this.visitEventFileUtils = visitEventFileUtils;
        this.iSourceEventData = iSourceEventData;
        this.visitAnnotators = visitAnnotators;
    }

    /**
     * Returns true only when every file was fully annotated; an empty collection gives 0 == 0 and
     * so true. A file whose annotation throws is neither renamed nor deleted and counts as a
     * failure, and the loop goes on with the next file.
     */
    public boolean annotate(Collection<File> files) {
        int count = 0;
        for (File file : files) {
            try {
                if (annotate(file)) {
                    markFileAsAnnotated(file);
                    // Counted even if the rename fails, since markFileAsAnnotated only traces that
                    // failure.
                    count++;
                } else {
                    processFailedToBeAnnotatedFile(file);
                }
            } catch (Exception e) {
                TRACER.traceError(e);
            }
        }
        return count == files.size();
    }

    /**
     * Each annotator adds one to successCount when its event type is already in the file, when it
     * returns SKIP, or when it returns SUCCESS with an event that is appended. Example: with both
     * annotators, if geocoding fails and the demographic event is already present, the count is 1
     * of 2 and the file is not marked.
     */
    public boolean annotate(File file) {
        ParsedEventFileData parsedEventFileData = eventFileParser.parse(file, visitEventFileUtils.getFileUtil());
        int successCount = 0;
        for (VisitAnnotator visitAnnotator : visitAnnotators) {
            if (needAnnotation(parsedEventFileData.getEvents(), visitAnnotator.getAnnotationEventType())) {
                AnnotationResult result = visitAnnotator.annotate(parsedEventFileData);
                // A SUCCESS result without an event item falls through to the failure branch
                // below.
                if (result.getAnnotationStatus() == AnnotationStatus.SUCCESS && result.getEventItem() != null) {
                    // the source's app context can be null, in which case the visit data is not added
                    ISourceEventData sourceEventData = iSourceEventData;
                    if (iSourceEventData.getAppContext() != null) {
                        // Only this event gets the wrapped source; the field keeps the plain one
                        // for later files and annotators.
                        sourceEventData = new VisitSourceEventData(iSourceEventData, parsedEventFileData.getVisitId(), parsedEventFileData.getCorrelationId(), parsedEventFileData.getParentCorrelationId(), TAG);
                    }
                    // A failed append leaves the count unchanged, so the whole file counts as not
                    // annotated.
                    if (visitEventFileUtils.appendEvent(file, sourceEventData, result.getEventItem())) {
                        successCount++;
                    }
                } else if (result.getAnnotationStatus() == AnnotationStatus.SKIP) {
                    TRACER.trace(file.getName() + " is skipped from annotating by " + visitAnnotator);
                    successCount++;
                } else {
                    TRACER.traceWarning("Failed to annotate " + file.getName() + " by " + visitAnnotator);
                }
            } else {
                TRACER.trace(file.getName() + " does not need to be annotated by " + visitAnnotator);
                successCount++;
            }
        }

        return successCount == visitAnnotators.length;
    }

    /**
     * An annotator's work counts as done when any parsed event has its annotation type; a file
     * with no events needs every annotator.
     */
    private boolean needAnnotation(List<EventFromFile> events, EventTypes annotationEventType) {
        for (EventFromFile event : events) {
            if (event.getEventType() == annotationEventType.getValue()) {
                // it's already annotated
                return false;
            }
        }
        // it's not annotated yet
        return true;
    }

    private void processFailedToBeAnnotatedFile(File file) {
        // The file keeps its to-be-annotated name, so later runs try it again until it is old
        // enough to delete.
        TRACER.traceError(new RuntimeException("Failed to annotate: " + file.getName()));

        if (isFileTooOld(file)) {
            if (file.delete()) {
                TRACER.trace("File deleted: " + file.getName());
            } else {
                TRACER.traceError(new RuntimeException("Failed to delete: " + file.getName()));
            }
        }
    }

    private boolean isFileTooOld(File file) {
        // Example: a file last modified 8 days ago is past the 7-day limit and is deleted; one
        // modified 6 days ago is kept.
        return System.currentTimeMillis() - file.lastModified() >= TRY_TO_ANNOTATE_TIME_MS;
    }

    void markFileAsAnnotated(File file) {
        // String.replace swaps every occurrence of the to-be-annotated prefix in the name for the
        // regular prefix, and removing the name from the path leaves the parent directory for the
        // new File.
        String newFileName = file.getName().replace(EventItemFileTypes.TO_BE_ANNOTATED.getPrefix(), EventItemFileTypes.REGULAR.getPrefix());
        String newPath = file.getPath().replace(file.getName(), "");
        File newFile = new File(newPath, newFileName);
        // On failure the file keeps its old name and stays among the files to be annotated.
        if (file.renameTo(newFile)) {
            TRACER.trace("Renamed " + file.getName() + " to " + newFile.getName());
        } else {
            TRACER.traceError(new RuntimeException("Failed to mark " + file.getName() + " as annotated"));
        }
    }

    /**
     * Returns the plain source; the visit-wrapped one is made per appended event and not stored.
     */
    public ISourceEventData getiSourceEventData() {
        return iSourceEventData;
    }
}
