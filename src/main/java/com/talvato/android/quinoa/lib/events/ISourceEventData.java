/*
 * Tells where an event came from: an AppContext that the JSON writer reads for its common fields,
 * and a name.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.AppContext;

public interface ISourceEventData {

    AppContext getAppContext();

    String getName();

}
