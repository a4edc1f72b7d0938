package com.talvato.android.quinoa.lib.testing;

import java.io.Serializable;

/**
 * The testing feature a config download was made for. The id travels in job extras, where 0 means
 * none; the enum itself travels as a Serializable broadcast extra.
 */
public enum TestingFeatureType implements Serializable {
    /**
     * Ids must stay unique and nonzero, since 0 means none in job extras.
     */
    SURVEY(1),
    DATA_COLLECTION(2);

    private final int id;

    TestingFeatureType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for 0 and for any id no type has.
     */
    public static TestingFeatureType fromId(int id) {
        // Returns the first type whose id matches, so 0 and unknown ids reach the null.
        for (TestingFeatureType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
