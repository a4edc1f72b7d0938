package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.Visit;

/**
 * The app level attributes written with every event: config id, app, user and ad ids, and the
 * visit the events belong to. Outside a visit the visit data is empty ("", "", -1), never null.
 */
public class AppContext {

    private static final Tracer TRACER = new Tracer("AppContext");

    private final int configId;
    private final String appId;
    private final String appVersion;
    private final String userId;
    private final ParentEventTypes parentEventTypes;
    private final String thirdPartyUserId;
    private final String adUserId;
    private final boolean limitAdTracking;
    private final EventVisitDataPart visitData;

    /**
     * Visit data is passed separately so the same builder fields can be joined to any visit.
     */
    private AppContext(Builder builder, EventVisitDataPart visitData) {
        this.configId = builder.configId;
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.userId = builder.userId;
        this.parentEventTypes = builder.parentEventTypes;
        this.thirdPartyUserId = builder.thirdPartyUserId;
        this.adUserId = builder.adUserId;
        this.limitAdTracking = builder.limitAdTracking;
        this.visitData = visitData;
    }

    /**
     * The context of the events collected after a visit: the current user and ad ids, and the
     * visit's ids. Returns null when there is no visit or the user data cannot be read.
     */
    public static AppContext buildPostVisitAppContext(QuinoaContext quinoaContext, UserDataManager userDataManager,
                                                      int configId, Visit visit) {
        // No visit gives null, not a context with empty visit data.
        if (visit == null) {
            return null;
        }
        // Any failure while reading user data is traced and gives null; callers must handle null.
        try {
            // Contexts built here always have VISIT as parent event type.
            Builder builder = new Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                    userDataManager.getUserId(), ParentEventTypes.VISIT)
                    .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                    .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled());
            return new AppContext(builder, new EventVisitDataPart(visit.getCorrelationId(),
                    visit.getParentCorrelationId(), visit.getId()));
        } catch (Exception e) {
            TRACER.traceError(e);
            return null;
        }
    }

    /**
     * A copy of this context that belongs to the given visit.
     */
    AppContext withVisitData(EventVisitDataPart visitData) {
        // Every other field is kept and this context is left unchanged.
        return new AppContext(toBuilder(), visitData);
    }

    /**
     * Copies every field except the visit data; a new field must be added here too, or
     * withVisitData drops it.
     */
    private Builder toBuilder() {
        return new Builder(configId, appId, appVersion, userId, parentEventTypes)
                .setThirdPartyUserId(thirdPartyUserId)
                .setAdInfo(adUserId, limitAdTracking);
    }

    public int getConfigId() {
        return configId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public ParentEventTypes getParentEventTypes() {
        return parentEventTypes;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    /**
     * The advertising id is passed on only while the user allows ad tracking.
     */
    public String getAdUserIdIfLimitAdTrackingDisabled() {
        // Null whenever limitAdTracking is true, whatever id is stored.
        return limitAdTracking ? null : adUserId;
    }

    public String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public EventVisitDataPart getVisitData() {
        return visitData;
    }

    public boolean isInVisit() {
        // Relies on visitData being non-null; both ways shown here of building a context give one.
        return visitData.isInVisit();
    }

    @Override
    public String toString() {
        // Outside a visit this shows visitId=-1 and empty correlation ids.
        return "AppContext{" +
                "configId=" + configId +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", userId='" + userId + '\'' +
                ", parentEventTypes=" + parentEventTypes +
                ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
                ", adUserId='" + adUserId + '\'' +
                ", limitAdTracking=" + limitAdTracking +
                ", visitId=" + visitData.getVisitId() +
                ", correlationId='" + visitData.getCorrelationId() + '\'' +
                ", parentCorrelationId='" + visitData.getParentCorrelationId() + '\'' +
                '}';
    }

    /**
     * Required values go to the constructor. Unset third-party and ad ids stay null, and
     * limitAdTracking stays false.
     */
    public static class Builder {
        private final int configId;
        private final String appId;
        private final String appVersion;
        private final String userId;
        private final ParentEventTypes parentEventTypes;
        private String thirdPartyUserId;
        private String adUserId;
        private boolean limitAdTracking;

        public Builder(int configId, String appId, String appVersion, String userId, ParentEventTypes parentEventTypes) {
            this.configId = configId;
            this.appId = appId;
            this.appVersion = appVersion;
            this.userId = userId;
            this.parentEventTypes = parentEventTypes;
        }

        public Builder setThirdPartyUserId(String thirdPartyUserId) {
            this.thirdPartyUserId = thirdPartyUserId;
            return this;
        }

        /**
         * Id and flag are set together because the flag decides whether the id is passed on.
         */
        public Builder setAdInfo(String adUserId, boolean limitAdTracking) {
            this.adUserId = adUserId;
            this.limitAdTracking = limitAdTracking;
            return this;
        }

        /**
         * A context built here belongs to no visit.
         */
        public AppContext build() {
            // ("", "", -1) is the visit data that means outside a visit.
            return new AppContext(this, new EventVisitDataPart("", "", -1));
        }
    }
}
