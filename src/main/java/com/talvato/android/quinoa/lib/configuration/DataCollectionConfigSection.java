/*
 * Adds a DataCollectionConfigType tag to the key-value settings of a ConfigSection and includes
 * that tag in equality, hashing and text output.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Defines a data collection section of the configuration file
 */
public class DataCollectionConfigSection extends ConfigSection {
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("sectionType")
    private final DataCollectionConfigType sectionType;

    public DataCollectionConfigSection(final DataCollectionConfigType sectionType, final Map<String, Object> configSettingsMap) {
        super(configSettingsMap);
        this.sectionType = sectionType;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Requires exactly the same class, so an instance of a subclass never compares equal; a
        // null argument returns false.
        if (o == null || DataCollectionConfigSection.class != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final DataCollectionConfigSection that = (DataCollectionConfigSection) o;

        // Enum constants are singletons, so comparing by identity is enough; two null types also
        // compare equal.
        return sectionType == that.sectionType;

    }

    public DataCollectionConfigType getSectionType() {
        return sectionType;
    }

    @Override
    public int hashCode() {
        // Combines the settings map hash with the type hash using the usual multiplier of 31; a
        // null type contributes 0.
        int result = super.hashCode();
        result = 31 * result + (sectionType != null ? sectionType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataCollectionConfigSection{"
                + "sectionType=" + sectionType
                + "} " + super.toString();
    }
}
