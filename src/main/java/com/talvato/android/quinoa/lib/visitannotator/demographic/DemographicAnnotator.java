package com.talvato.android.quinoa.lib.visitannotator.demographic;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventItemFields;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.visitannotator.AnnotationResult;
import com.talvato.android.quinoa.lib.visitannotator.AnnotationStatus;
import com.talvato.android.quinoa.lib.visitannotator.ParsedEventFileData;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotator;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Annotates a visit with the demographic data the host app passed in. The data is the same for
 * every visit, so the file's events are not read.
 */
public class DemographicAnnotator implements VisitAnnotator {

    private final DemographicData demographicData;

    /**
     * demographicData may be null or hold no values, when the host app passed none.
     */
    public DemographicAnnotator(DemographicData demographicData) {
        this.demographicData = demographicData;
    }

    /**
     * Values are kept as text: an Integer age of 34 becomes "34". A null leaves its key out rather
     * than storing "null", which String.valueOf would give.
     */
    private static void putIfPresent(Map<String, String> values, String key, Object value) {
        if (value != null) {
            values.put(key, String.valueOf(value));
        }
    }

    @Override
    public AnnotationResult annotate(ParsedEventFileData parsedEventFileData) {
        Map<String, String> values = new HashMap<>();
        // A null demographicData ends like one whose values are all null: SKIP.
        if (demographicData != null) {
            putIfPresent(values, EventItemFields.AGE, demographicData.getAge());
            putIfPresent(values, EventItemFields.BIRTH_YEAR, demographicData.getBirthYear());
            putIfPresent(values, EventItemFields.ETHNICITY, demographicData.getEthnicity());
            putIfPresent(values, EventItemFields.GENDER, demographicData.getGender());
            putIfPresent(values, EventItemFields.INCOME, demographicData.getIncome());
            putIfPresent(values, EventItemFields.MARITAL_STATUS, demographicData.getMaritalStatus());
        }

        // Without any data there is nothing to annotate with; the file may still be uploaded.
        if (values.isEmpty()) {
            return new AnnotationResult(AnnotationStatus.SKIP);
        }
        // The event carries the time of annotation, not of the visit, since the data has no time
        // of its own.
        return new AnnotationResult(AnnotationStatus.SUCCESS, new GenericEventData(new Date(), EventTypes.DEMOGRAPHIC, values));
    }

    @Override
    public EventTypes getAnnotationEventType() {
        return EventTypes.DEMOGRAPHIC;
    }
}
