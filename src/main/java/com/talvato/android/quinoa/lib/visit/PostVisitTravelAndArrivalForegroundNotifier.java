package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * From Android O on, with the foreground service: an arrival (or a verification visit) goes to
 * TravelAndArrivalForegroundService, which pulls the post-visit sensors and then stops, ending
 * its notification. A departure starts the travel instead (the location strategy starts the
 * service for it), so it has no post-visit pulling here.
 */
class PostVisitTravelAndArrivalForegroundNotifier implements IVisitNotifier {

    private static final Tracer TRACER = new Tracer(PostVisitTravelAndArrivalForegroundNotifier.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final VisitIntentMarshaller visitIntentMarshaller;

    PostVisitTravelAndArrivalForegroundNotifier(QuinoaContext quinoaContext, VisitIntentMarshaller visitIntentMarshaller) {
        this.quinoaContext = quinoaContext;
        this.visitIntentMarshaller = visitIntentMarshaller;
    }

    @Override
    public void notify(NotifyVisitRequest notifyVisitRequest) {
        Visit visit = notifyVisitRequest.getVisit();
        if (visit.getVisitType() == VisitType.DEPARTURE) {
            TRACER.trace("Departure, the travel runs in the foreground service: " + visit);
            return;
        }
        TRACER.trace("Notifying " + notifyVisitRequest);
        Intent intent = visitIntentMarshaller.createIntent(TravelAndArrivalForegroundService.class, visit);
        intent.setAction(TravelAndArrivalForegroundService.ARRIVAL_ACTION);
        intent.putExtra(TravelAndArrivalForegroundService.VISIT_CORRELATION_ID_KEY, visit.getCorrelationId());
        intent.putExtra(TravelAndArrivalForegroundService.VISIT_PARENT_CORRELATION_ID_KEY, visit.getParentCorrelationId());
        try {
            // The service runs in the foreground since the travel began, so it may be started
            // from the background.
            quinoaContext.startService(intent);
        } catch (IllegalStateException e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void stop() {
        quinoaContext.stopService(quinoaContext.createIntent(TravelAndArrivalForegroundService.class));
    }
}
