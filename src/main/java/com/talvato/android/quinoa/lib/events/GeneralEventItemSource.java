/*
 * Supplies the AppContext for events from the general logger, rebuilding it on every call from the
 * stored config id, the app data and the current user data.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.users.UserDataManager;

class GeneralEventItemSource implements ISourceEventData {

    private final QuinoaContext quinoaContext;
    private final int configId;


    GeneralEventItemSource(QuinoaContext quinoaContext, int configId) {
        this.quinoaContext = quinoaContext;
        this.configId = configId;
    }

    @Override
    public AppContext getAppContext() {
        // A new UserDataManager is made on each call, so the user, third-party and ad ids reflect
        // their values at that moment.
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        String userId = userDataManager.getUserId();
        return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                userId, ParentEventTypes.GENERAL)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    @Override
    public String getName() {
        // A fixed name, the same for every event from this source.
        return "GeneralEventLogger";
    }
}
