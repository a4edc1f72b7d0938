package com.talvato.android.quinoa.lib.visit;

import android.os.BaseBundle;
import android.os.Bundle;

/**
 * How a location strategy pulls locations: one pull every alarm interval, each asking for fixes
 * every interval until the expiration duration has passed. The detect type goes to the visits
 * recorded from those fixes; the visit type is the visit the pulls look for: ARRIVAL while
 * travelling, DEPARTURE while stationary.
 */
public class VisitLocationRequest {

    /**
     * All three durations are in milliseconds. alarmIntervalMs spaces the pulls,
     * expirationDuration bounds one pull, and interval spaces the fixes within it.
     */
    private final long alarmIntervalMs;
    private final long expirationDuration;
    private final long interval;
    private final DetectType detectType;
    private final VisitType visitType;

    public VisitLocationRequest(long alarmIntervalMs, long expirationDuration, long interval,
                                DetectType detectType, VisitType visitType) {
        this.alarmIntervalMs = alarmIntervalMs;
        this.expirationDuration = expirationDuration;
        this.interval = interval;
        this.detectType = detectType;
        this.visitType = visitType;
    }

    /**
     * Reads a request back from the extras written by {@link #toExtras()}, an intent's or a job's.
     * Missing values take the detector's defaults, a missing detect type is LOCATION.
     */
    static VisitLocationRequest fromExtras(BaseBundle extras) {
        // Null extras, as from an intent with none, read back as all defaults.
        if (extras == null) {
            extras = new Bundle();
        }
        DetectType detectType = DetectType.fromName(extras.getString(VisitUtils.EXTRA_DETECT_TYPE));
        return new VisitLocationRequest(
                extras.getLong(VisitUtils.EXTRA_ALARM_INTERVAL_MS, VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS),
                extras.getLong(VisitDetectorController.LOC_REQUEST_EXPIRATION_MS, VisitDetector.DEFAULT_LOC_REQUEST_EXPIRATION_MS),
                extras.getLong(VisitDetectorController.LOC_REQUEST_INTERVAL_MS, VisitDetector.DEFAULT_LOC_REQUEST_INTERVAL_MS),
                detectType != null ? detectType : DetectType.LOCATION,
                VisitType.fromName(extras.getString(VisitUtils.EXTRA_REGISTER_VISIT_TYPE)));
    }

    /**
     * The extras under the names TravelAndArrivalForegroundService and TravelJobScheduler read.
     */
    Bundle toExtras() {
        // A new bundle is made on each call, so a caller adding the accuracy extra changes no
        // other request's extras.
        Bundle extras = new Bundle();
        // These keys must match the ones fromExtras reads. A key that differs silently falls back
        // to the default.
        extras.putLong(VisitUtils.EXTRA_ALARM_INTERVAL_MS, alarmIntervalMs);
        extras.putLong(VisitDetectorController.LOC_REQUEST_EXPIRATION_MS, expirationDuration);
        extras.putLong(VisitDetectorController.LOC_REQUEST_INTERVAL_MS, interval);
        // Null types are left out and read back as missing.
        if (detectType != null) {
            extras.putString(VisitUtils.EXTRA_DETECT_TYPE, detectType.name());
        }
        if (visitType != null) {
            extras.putString(VisitUtils.EXTRA_REGISTER_VISIT_TYPE, visitType.name());
        }
        return extras;
    }

    public long getAlarmIntervalMs() {
        return alarmIntervalMs;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public long getInterval() {
        return interval;
    }

    public DetectType getDetectType() {
        return detectType;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    @Override
    public String toString() {
        return "VisitLocationRequest{" +
                "alarmIntervalMs=" + alarmIntervalMs +
                ", expirationDuration=" + expirationDuration +
                ", interval=" + interval +
                ", detectType=" + detectType +
                ", visitType=" + visitType +
                '}';
    }
}
