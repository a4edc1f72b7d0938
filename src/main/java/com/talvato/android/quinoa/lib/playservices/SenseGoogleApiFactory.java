/*
 * Hands out the activity and location client handlers and builds SenseGoogleApiClient handlers for
 * callers in other packages. The activity handler getter returns the one lazily built
 * ActivityClientHandlerV3 instance rather than a new object.
 */
package com.talvato.android.quinoa.lib.playservices;

import com.google.android.gms.common.api.Api;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandlerV3;
import com.talvato.android.quinoa.lib.playservices.activity.IActivityClientHandler;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;

@SuppressWarnings("PMD.TooManyMethods")
public class SenseGoogleApiFactory {

    public IActivityClientHandler getActivityClientHandler() {
        return ActivityClientHandlerV3.getInstance();
    }

    public ILocationClientHandler getLocationClientHandler() {
        return LocationClientHandlerV3.getInstance();
    }

    /**
     * Create a new SenseGoogleApiClient handler
     *
     * @param sensetrackContext the quinoaContext
     * @param tag a lable to attach to log messages
     * @param apis the apis to connect to
     */
    @SuppressWarnings("unchecked")
    public <Request> SenseGoogleApiClient<Request> getSenseGoogleApiClient(final QuinoaContext sensetrackContext,
                                                                           final String tag,
                                                                           final Api... apis) {
        // Each call starts a new HandlerThread named after tag and returns a new handler bound to
        // its looper. An empty apis array makes create throw a RuntimeException carrying the
        // IllegalArgumentException text.
        return SenseGoogleApiClient.create(sensetrackContext, tag, apis);
    }

}
