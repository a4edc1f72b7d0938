/*
 * Tags the key-value settings of a ConfigSection with a GeneralConfigType and includes that tag in
 * equality, hashing and text output.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Defines the general section of the configuration file
 */
public class GeneralConfigSection extends ConfigSection {

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("mSectionType")
    private final GeneralConfigType sectionType;

    public GeneralConfigSection(final GeneralConfigType sectionType, final Map<String, Object> configSettings) {

        super(configSettings);
        this.sectionType = sectionType;

    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance can compare equal when the settings map and type
        // match.
        if (!(o instanceof GeneralConfigSection)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final GeneralConfigSection that = (GeneralConfigSection) o;

        // Sections with the same settings but different types are unequal; two null types compare
        // equal.
        return sectionType == that.sectionType;

    }

    public GeneralConfigType getSectionType() {
        return sectionType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the parent's map hash with the type hash, as DataCollectionConfigSection does;
        // a null type adds 0.
        result = 31 * result + (sectionType != null ? sectionType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeneralConfigSection{"
                + "sectionType=" + sectionType
                + "} " + super.toString();
    }

}
