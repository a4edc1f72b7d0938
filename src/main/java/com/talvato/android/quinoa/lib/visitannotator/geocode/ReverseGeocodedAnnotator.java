package com.talvato.android.quinoa.lib.visitannotator.geocode;

import android.location.Address;
import android.location.Geocoder;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventItemFields;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.visitannotator.AnnotationResult;
import com.talvato.android.quinoa.lib.visitannotator.AnnotationStatus;
import com.talvato.android.quinoa.lib.visitannotator.EventDetailsFromFile;
import com.talvato.android.quinoa.lib.visitannotator.EventFromFile;
import com.talvato.android.quinoa.lib.visitannotator.ParsedEventFileData;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotator;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annotates a visit with the address of its position, looked up with the platform's Geocoder.
 */
public class ReverseGeocodedAnnotator implements VisitAnnotator {

    private static final Tracer TRACER = new Tracer(ReverseGeocodedAnnotator.class.getSimpleName());

    private final Geocoder geocoder;

    public ReverseGeocodedAnnotator(Geocoder geocoder) {
        this.geocoder = geocoder;
    }

    private static void putIfPresent(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * The details of the file's first visit event that has a position, or null.
     */
    private static EventDetailsFromFile findVisitPosition(List<EventFromFile> events) {
        // Only the first VISIT event with a position counts, so a file with several visits gets
        // the first one's address. Events without details or location data are passed over.
        for (EventFromFile event : events) {
            if (event.getEventType() == EventTypes.VISIT.getValue()
                    && event.getDetails() != null && event.getDetails().hasLocationData()) {
                return event.getDetails();
            }
        }
        return null;
    }

    /**
     * A file without a positioned visit, a device without a geocoder and a position without an
     * address are skipped, since a later run would find the same. A failed lookup (no network,
     * for one) fails, so the file is tried again.
     */
    @Override
    public AnnotationResult annotate(ParsedEventFileData parsedEventFileData) {
        EventDetailsFromFile visitPosition = findVisitPosition(parsedEventFileData.getEvents());
        // Without a geocoding backend a lookup cannot succeed on a later run either, so the file
        // is skipped rather than failed and retried.
        if (visitPosition == null || !Geocoder.isPresent()) {
            return new AnnotationResult(AnnotationStatus.SKIP);
        }

        List<Address> addresses;
        try {
            // maxResults of 1 means only the best match is used. The call blocks until the lookup
            // answers, so it cannot run on the main thread.
            addresses = geocoder.getFromLocation(visitPosition.getLatitude(), visitPosition.getLongitude(), 1);
        } catch (IOException e) {
            TRACER.traceWarning("Reverse geocoding failed", e);
            return new AnnotationResult(AnnotationStatus.FAILED);
        }
        // Finding no address is not retried, since a later lookup at the same position would find
        // none either.
        if (addresses == null || addresses.isEmpty()) {
            return new AnnotationResult(AnnotationStatus.SKIP);
        }

        Address address = addresses.get(0);
        Map<String, String> values = new HashMap<>();
        // Only the first address line is kept. An index of -1 means the address has no lines, and
        // the key is left out.
        putIfPresent(values, EventItemFields.ADDRESS, address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
        putIfPresent(values, EventItemFields.PREMISE, address.getPremises());
        putIfPresent(values, EventItemFields.SUB_THOROUGHFARE, address.getSubThoroughfare());
        putIfPresent(values, EventItemFields.THOROUGHFARE, address.getThoroughfare());
        putIfPresent(values, EventItemFields.SUB_LOCALITY, address.getSubLocality());
        // The platform's locality is stored as CITY and its admin area as STATE.
        putIfPresent(values, EventItemFields.CITY, address.getLocality());
        putIfPresent(values, EventItemFields.SUB_ADMIN_AREA, address.getSubAdminArea());
        putIfPresent(values, EventItemFields.STATE, address.getAdminArea());
        putIfPresent(values, EventItemFields.POSTAL_CODE, address.getPostalCode());
        putIfPresent(values, EventItemFields.COUNTRY_CODE, address.getCountryCode());
        putIfPresent(values, EventItemFields.COUNTRY_NAME, address.getCountryName());
        // The event carries the time of annotation, not of the visit.
        return new AnnotationResult(AnnotationStatus.SUCCESS, new GenericEventData(new Date(), EventTypes.REVERSE_GEOCODE, values));
    }

    @Override
    public EventTypes getAnnotationEventType() {
        return EventTypes.REVERSE_GEOCODE;
    }
}
