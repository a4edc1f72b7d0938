/*
 * Carries a Visit between components inside an Intent: createIntent marshals it with
 * ParcelableUtil into a byte array extra under "visit", and extract reads the bytes back,
 * unmarshals them into a Parcel and rebuilds the Visit. extract traces an error and returns null
 * for a null intent, a missing extra, null bytes or any exception while rebuilding.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;
import android.os.Parcel;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.ParcelableUtil;

/**
 * Class responsible for marshalling visit information into intents and extracting it back
 */
class VisitIntentMarshaller {

    private static final Tracer TRACER = new Tracer(VisitIntentMarshaller.class.getSimpleName());

    static final String ACTION_VISIT = "com.talvato.intent.action.VISIT";
    static final String VISIT_EXTRA = "visit";

    private QuinoaContext quinoaContext;

    VisitIntentMarshaller(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * The intent targets the given service class through the context; ACTION_VISIT is not set on
     * it here.
     */
    Intent createIntent(Class targetService, Visit visit) {
        Intent intent = quinoaContext.createIntent(targetService);
        intent.putExtra(VISIT_EXTRA, ParcelableUtil.marshall(visit));
        return intent;
    }

    Visit extract(Intent intent) {

        // test for null intent
        if (intent == null) {

            TRACER.traceError(new RuntimeException("Received null intent"));
            return null;
        }

        if (!intent.hasExtra(VISIT_EXTRA)) {

            TRACER.traceError(new RuntimeException("Received intent without visit extra"));
            return null;
        }

        try {
            byte[] visitBytes = intent.getByteArrayExtra(VISIT_EXTRA);

            if (visitBytes == null) {
                TRACER.traceError(new RuntimeException("Received intent, without visit bytes"));
                return null;
            }

            Parcel parcel = ParcelableUtil.unmarshall(visitBytes);
            Visit visit = new Visit(parcel);
            // The parcel is recycled only after the Visit has been read from it.
            parcel.recycle();

            return visit;
        } catch (Exception ex) {
            TRACER.traceError(ex);
            return null;
        }
    }
}
