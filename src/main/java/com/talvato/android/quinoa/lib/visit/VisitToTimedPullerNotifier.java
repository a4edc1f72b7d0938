package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * Before Android O: hands each visit to VisitToTimedPullerService, which pulls the post-visit
 * sensors for it.
 */
class VisitToTimedPullerNotifier implements IVisitNotifier {

    private static final Tracer TRACER = new Tracer(VisitToTimedPullerNotifier.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final VisitIntentMarshaller visitIntentMarshaller;

    VisitToTimedPullerNotifier(QuinoaContext quinoaContext, VisitIntentMarshaller visitIntentMarshaller) {
        this.quinoaContext = quinoaContext;
        this.visitIntentMarshaller = visitIntentMarshaller;
    }

    @Override
    public void notify(NotifyVisitRequest notifyVisitRequest) {
        TRACER.trace("Notifying " + notifyVisitRequest);
        // Each visit goes out as its own start of the service, with the visit marshalled into the
        // intent.
        quinoaContext.startService(visitIntentMarshaller.createIntent(VisitToTimedPullerService.class,
                notifyVisitRequest.getVisit()));
    }

    @Override
    public void stop() {
        // The bare intent matches the service by its class, so this stops it whatever visit it was
        // handling.
        quinoaContext.stopService(quinoaContext.createIntent(VisitToTimedPullerService.class));
    }
}
