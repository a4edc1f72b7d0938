package com.talvato.android.quinoa.lib.visit;

import com.google.gson.annotations.SerializedName;

/**
 * The arrival and the departure of one visit (they share a parent correlation id), with the ids
 * and event file names under which each was recorded. Stored as JSON by VisitEventsInfoKeeper.
 */
public class RelatedVisitsInfo {

    @SerializedName("arrival_visit_id")
    private long arrivalVisitId;

    @SerializedName("arrival_visit_filename")
    private String arrivalVisitFilename;

    @SerializedName("departure_visit_id")
    private long departureVisitId;

    @SerializedName("departure_visit_filename")
    private String departureVisitFilename;

    public String getArrivalVisitFilename() {
        return arrivalVisitFilename;
    }

    public String getDepartureVisitFilename() {
        return departureVisitFilename;
    }

    /**
     * An arrival counts once its file is known.
     */
    public boolean hasArrival() {
        return arrivalVisitFilename != null;
    }

    public boolean hasDeparture() {
        return departureVisitFilename != null;
    }

    public void setArrivalVisitId(long arrivalVisitId) {
        this.arrivalVisitId = arrivalVisitId;
    }

    public void setArrivalVisitFilename(String arrivalVisitFilename) {
        this.arrivalVisitFilename = arrivalVisitFilename;
    }

    public void setDepartureVisitId(long departureVisitId) {
        this.departureVisitId = departureVisitId;
    }

    public void setDepartureVisitFilename(String departureVisitFilename) {
        this.departureVisitFilename = departureVisitFilename;
    }

    @Override
    public String toString() {
        return "RelatedVisitsInfo{" +
                "arrivalVisitId=" + arrivalVisitId +
                ", arrivalVisitFilename='" + arrivalVisitFilename + '\'' +
                ", departureVisitId=" + departureVisitId +
                ", departureVisitFilename='" + departureVisitFilename + '\'' +
                '}';
    }
}
