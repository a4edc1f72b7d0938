/*
 * Returns the AppContext and name given at construction, unchanged on every call, unlike
 * GeneralEventItemSource, which rebuilds its context each time.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.AppContext;

public class GenericEventItemSource implements ISourceEventData  {

    private AppContext appContext;
    private String name;

    public GenericEventItemSource(AppContext appContext, String name) {
        this.appContext = appContext;
        this.name = name;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return name;
    }

}
