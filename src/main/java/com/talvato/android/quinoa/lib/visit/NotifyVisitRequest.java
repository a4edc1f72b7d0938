package com.talvato.android.quinoa.lib.visit;

/**
 * A visit handed to an {@link IVisitNotifier}: the visit, who asked (told when the post-visit
 * data collection finishes; may be null) and the location request that follows the visit.
 */
public class NotifyVisitRequest {

    private final Visit visit;
    private final IRequestVisitLocationsViaJobScheduler requester;
    /**
     * No getter exists; this appears only in toString.
     */
    private final VisitLocationRequest visitLocationRequest;

    /**
     * requester may be null, and then nobody is told when the post-visit data collection finishes.
     */
    public NotifyVisitRequest(Visit visit, IRequestVisitLocationsViaJobScheduler requester,
                              VisitLocationRequest visitLocationRequest) {
        this.visit = visit;
        this.requester = requester;
        this.visitLocationRequest = visitLocationRequest;
    }

    public Visit getVisit() {
        return visit;
    }

    public IRequestVisitLocationsViaJobScheduler getRequester() {
        return requester;
    }

    @Override
    public String toString() {
        // Used in traces; a null requester prints as "null".
        return "NotifyVisitRequest{" +
                "visit=" + visit +
                ", requester=" + requester +
                ", visitLocationRequest=" + visitLocationRequest +
                '}';
    }
}
