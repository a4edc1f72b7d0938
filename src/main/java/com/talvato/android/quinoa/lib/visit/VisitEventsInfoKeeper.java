/*
 * Keeps, in shared preferences under a key per event item type, a JSON map from parent correlation
 * id to the arrival and departure visit ids and file paths recorded for it. saveVisitInfo adds or
 * updates an entry as visit files are written;
 * removeInvalidAndGetExcludedFromZippingVisitEventFiles walks the map in insertion order, appends
 * a NO_MATCHING_VISIT event to files whose partner is gone, drops finished or broken entries and
 * returns the files of pairs still in progress. Both public methods load, change and save the
 * whole map under one lock, so concurrent calls cannot lose each other's updates.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.visitannotator.EventFileParser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class responsible for keeping track of the arrival and departure visit event files, stored by
 * parent correlation id in shared preferences. Access to the stored info is thread safe
 */
public class VisitEventsInfoKeeper {

    private static final Tracer TRACER = new Tracer("VisitEventsInfoKeeper");

    private static final String VISIT_EVENT_FILES_STORE = "visit_event_files_store";
    private static final String EVENTS_HISTORY_PREFIX = "events_history_";
    /**
     * Static, so keepers for different event types also wait on each other although they write
     * different keys.
     */
    private static final Object LOCK = new Object();

    private SharedPreferences preferences;
    private VisitEventFileUtils visitEventFileUtils;
    private EventItemTypes eventType;

    /**
     * LinkedHashMap keeps the stored JSON order on load, which the clean-up relies on to treat the
     * last entry as the newest.
     */
    private static final Type LINKED_HASH_MAP_TYPE = new TypeToken<LinkedHashMap<String, RelatedVisitsInfo>>(){}.getType();

    public VisitEventsInfoKeeper(QuinoaContext quinoaContext, EventItemTypes eventType, VisitEventFileUtils visitEventFileUtils) {
        this.preferences = quinoaContext.getSharedPreferences(VISIT_EVENT_FILES_STORE);
        this.eventType = eventType;
        this.visitEventFileUtils = visitEventFileUtils;
    }

    private String computeHistoryKey() {
        // For HIGH_FREQUENCY the key is "events_history_high_frequency"; Locale.US keeps the
        // lower-casing independent of the device locale.
        return EVENTS_HISTORY_PREFIX + eventType.name().toLowerCase(Locale.US);
    }

    /**
     * If either file can no longer be found, the one that still exists gets a NO_MATCHING_VISIT
     * marker and the entry is dropped; if both pass isAnnotated the entry is dropped as done;
     * otherwise both files are excluded and the entry stays for a later pass.
     */
    private void processBothVisitsSaved(RelatedVisitsInfo relatedVisitsInfo, String correlationId, Collection<String> correlationIdsToDelete, Collection<File> excludedFiles, EventFileParser eventFileParser, ISourceEventData itemEntry) {
        File arrivalFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getArrivalVisitFilename());
        File departureFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getDepartureVisitFilename());

        if ((arrivalFile == null) || (departureFile == null)) {
            if (arrivalFile != null) {
                appendNoMatchingVisitEventItem(arrivalFile, eventFileParser, itemEntry);
            } else if (departureFile != null) {
                appendNoMatchingVisitEventItem(departureFile, eventFileParser, itemEntry);
            }
            correlationIdsToDelete.add(correlationId);
        } else if (visitEventFileUtils.isAnnotated(arrivalFile) && visitEventFileUtils.isAnnotated(departureFile)) {
            correlationIdsToDelete.add(correlationId);
        } else {
            excludedFiles.add(arrivalFile);
            excludedFiles.add(departureFile);
        }
    }

    /**
     * For the newest entry, arrival only keeps the entry and excludes its file, as its departure
     * can still be saved later; departure only marks that file and drops the entry; neither drops
     * it.
     */
    private void processMostRecentVisitsInfo(RelatedVisitsInfo relatedVisitsInfo, String correlationId, Collection<String> correlationIdsToDelete, Collection<File> excludedFiles, EventFileParser eventFileParser, ISourceEventData itemEntry) {
        if (relatedVisitsInfo.hasArrival() && relatedVisitsInfo.hasDeparture()) {
            processBothVisitsSaved(relatedVisitsInfo, correlationId, correlationIdsToDelete, excludedFiles, eventFileParser, itemEntry);
        } else if (relatedVisitsInfo.hasArrival() && !relatedVisitsInfo.hasDeparture()) {
            File arrivalFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getArrivalVisitFilename());
            if (arrivalFile != null) {
                excludedFiles.add(arrivalFile);
            }
        } else if (!relatedVisitsInfo.hasArrival() && relatedVisitsInfo.hasDeparture()) {
            File departureFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getDepartureVisitFilename());
            if (departureFile != null) {
                appendNoMatchingVisitEventItem(departureFile, eventFileParser, itemEntry);
            }
            correlationIdsToDelete.add(correlationId);
        } else {
            correlationIdsToDelete.add(correlationId);
        }
    }

    /**
     * Older entries get no waiting period: anything short of a full pair has each file still found
     * marked NO_MATCHING_VISIT and is dropped.
     */
    private void processOldVisitsInfo(RelatedVisitsInfo relatedVisitsInfo, String correlationId, Collection<String> correlationIdsToDelete, Collection<File> excludedFiles, EventFileParser eventFileParser, ISourceEventData itemEntry) {
        if (relatedVisitsInfo.hasArrival() && relatedVisitsInfo.hasDeparture()) {
            processBothVisitsSaved(relatedVisitsInfo, correlationId, correlationIdsToDelete, excludedFiles, eventFileParser, itemEntry);
        } else {
            File arrivalFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getArrivalVisitFilename());
            if (arrivalFile != null) {
                appendNoMatchingVisitEventItem(arrivalFile, eventFileParser, itemEntry);
            }
            File departureFile = visitEventFileUtils.getFileWithSimilarName(relatedVisitsInfo.getDepartureVisitFilename());
            if (departureFile != null) {
                appendNoMatchingVisitEventItem(departureFile, eventFileParser, itemEntry);
            }
            correlationIdsToDelete.add(correlationId);
        }
    }

    private void saveVisitsInfoByParentCorrelationIds(Map<String, RelatedVisitsInfo> visitsInfoByCorrelationId) {
      String json = GlobalGson.INSTANCE.toJson(visitsInfoByCorrelationId);
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // the next read under the lock already sees this map.
      preferences.edit().putString(computeHistoryKey(), json).apply();
    }

    void appendNoMatchingVisitEventItem(File regularFile, EventFileParser parser, ISourceEventData itemEntry) {
        // High-frequency files never receive the NO_MATCHING_VISIT marker.
        if (eventType == EventItemTypes.HIGH_FREQUENCY) {
            return;
        }
        // Write NO_MATCHING_VISIT to end of file
        parser.parse(regularFile, visitEventFileUtils.getFileUtil());
        // The marker is stamped with the current time and appended as one JSON line; a failed
        // append is only traced inside appendEvent.
        GenericEventData eventData = new GenericEventData(new Date(), EventTypes.NO_MATCHING_VISIT);
        visitEventFileUtils.appendEvent(regularFile, itemEntry, eventData);
    }

    /**
     * Takes no lock itself; both callers hold LOCK around their read-modify-write. A missing or
     * empty stored value yields an empty map.
     */
    Map<String, RelatedVisitsInfo> getVisitsInfoByParentCorrelationIds() {
        String jsonEncodedVisitsInfoByCorrelationId = preferences.getString(computeHistoryKey(), null);
        if (TextUtils.isEmpty(jsonEncodedVisitsInfoByCorrelationId)) {
            return new LinkedHashMap<>();
        }
        return GlobalGson.INSTANCE.fromJson(jsonEncodedVisitsInfoByCorrelationId, LINKED_HASH_MAP_TYPE);
    }

    public Collection<File> removeInvalidAndGetExcludedFromZippingVisitEventFiles(EventFileParser eventFileParser, ISourceEventData itemEntry) {
        ArrayList<File> excludedFiles = new ArrayList<>();
        synchronized (LOCK) {
            Map<String, RelatedVisitsInfo> visitsInfoByCorrelationId = getVisitsInfoByParentCorrelationIds();
            TRACER.trace("Loaded visits info history: " + visitsInfoByCorrelationId);
            List<String> correlationIdsToDelete = new ArrayList<>();

            // With three entries, indices 0 and 1 go to processOldVisitsInfo and index 2, the last
            // inserted, to processMostRecentVisitsInfo; a single entry is always treated as the
            // newest.
            int visitsInfoCount = visitsInfoByCorrelationId.size();
            int visitsInfoIndex = 0;

            for (Map.Entry<String, RelatedVisitsInfo> visitsInfoEntry : visitsInfoByCorrelationId.entrySet()) {
                String correlationId = visitsInfoEntry.getKey();
                RelatedVisitsInfo relatedVisitsInfo = visitsInfoEntry.getValue();
                if (visitsInfoIndex < visitsInfoCount - 1) {
                    processOldVisitsInfo(relatedVisitsInfo, correlationId, correlationIdsToDelete, excludedFiles, eventFileParser, itemEntry);
                } else {
                    processMostRecentVisitsInfo(relatedVisitsInfo, correlationId, correlationIdsToDelete, excludedFiles, eventFileParser, itemEntry);
                }
                visitsInfoIndex++;
            }
            // Removals are applied after the loop because removing from the map during its
            // entrySet iteration would throw ConcurrentModificationException.
            for (String correlationIdToDelete : correlationIdsToDelete) {
                visitsInfoByCorrelationId.remove(correlationIdToDelete);
            }

            // Written back even when nothing was removed.
            saveVisitsInfoByParentCorrelationIds(visitsInfoByCorrelationId);
        }
        return excludedFiles;
    }

    public void saveVisitInfo(String parentCorrelationId, long visitId, VisitType visitType, String filePath) {
        synchronized (LOCK) {
            Map<String, RelatedVisitsInfo> visitsInfoByCorrelationId = getVisitsInfoByParentCorrelationIds();
            // An existing entry is updated in place, so an arrival and a later departure with the
            // same parent id end up together; re-putting a key in a LinkedHashMap keeps its
            // original position.
            RelatedVisitsInfo relatedVisitsInfo = visitsInfoByCorrelationId.get(parentCorrelationId);
            if (relatedVisitsInfo == null) {
                relatedVisitsInfo = new RelatedVisitsInfo();
            }
            if (visitType == VisitType.ARRIVAL) {
                relatedVisitsInfo.setArrivalVisitId(visitId);
                relatedVisitsInfo.setArrivalVisitFilename(filePath);
            } else if (visitType == VisitType.DEPARTURE) {
                relatedVisitsInfo.setDepartureVisitId(visitId);
                relatedVisitsInfo.setDepartureVisitFilename(filePath);
            }
            // A FAKE visit leaves the stored history untouched; any type other than ARRIVAL,
            // DEPARTURE or FAKE stores the entry without setting an id or path.
            if (visitType != VisitType.FAKE) {
                TRACER.trace("Saving " + visitsInfoByCorrelationId + " for " + visitType);
                visitsInfoByCorrelationId.put(parentCorrelationId, relatedVisitsInfo);
                saveVisitsInfoByParentCorrelationIds(visitsInfoByCorrelationId);
            }
        }
    }
}
