package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * Wraps an event source so that its events belong to the given visit: the app context of the
 * wrapped source is returned with the visit's ids.
 */
public class VisitSourceEventData implements ISourceEventData {

    private final ISourceEventData sourceEventData;
    private final EventVisitDataPart visitData;
    private final String name;

    public VisitSourceEventData(ISourceEventData sourceEventData, int visitId, String correlationId,
                                String parentCorrelationId, String name) {
        this.sourceEventData = sourceEventData;
        // Built once here, so every returned app context carries the same visit ids.
        this.visitData = new EventVisitDataPart(correlationId, parentCorrelationId, visitId);
        this.name = name;
    }

    /**
     * Null when the wrapped source has no app context.
     */
    @Override
    public AppContext getAppContext() {
        // The wrapped source is asked on every call, so changes to its app context show through,
        // with the visit data added.
        AppContext appContext = sourceEventData.getAppContext();
        return appContext != null ? appContext.withVisitData(visitData) : null;
    }

    @Override
    public String getName() {
        return name;
    }
}
