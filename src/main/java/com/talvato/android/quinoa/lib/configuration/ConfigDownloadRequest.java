/*
 * Immutable value that pairs a user id with a testing feature id, with equality and hashing
 * defined over both fields.
 */
package com.talvato.android.quinoa.lib.configuration;

public class ConfigDownloadRequest {

    private final String userId;
    private final int testingFeatureId;

    public ConfigDownloadRequest(String userId, int testingFeatureId) {
        this.userId = userId;
        this.testingFeatureId = testingFeatureId;
    }

    public String getUserId() {
        return userId;
    }

    public int getTestingFeatureId() {
        return testingFeatureId;
    }

    public boolean hasTestingFeature() {
        // An id of 0 means no testing feature. ConfigDownloadTask passes 0 when the feature type
        // is null.
        return testingFeatureId != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The exact class comparison means that a subclass instance is never equal to this class.
        if (o == null || ConfigDownloadRequest.class != o.getClass()) return false;

        ConfigDownloadRequest that = (ConfigDownloadRequest) o;

        if (testingFeatureId != that.testingFeatureId) return false;
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        // Example: a null userId with feature 3 gives 31 * 0 + 3 = 3.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + testingFeatureId;
        return result;
    }

    @Override
    public String toString() {
        return "ConfigDownloadRequest{" +
                "userId='" + userId + '\'' +
                ", testingFeatureId=" + testingFeatureId +
                '}';
    }
}
