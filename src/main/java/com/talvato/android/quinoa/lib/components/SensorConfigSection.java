package com.talvato.android.quinoa.lib.components;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

import java.util.Map;

/**
 * The settings of one sensor component of the COMPONENTS config section
 */
public class SensorConfigSection extends ConfigSection {

    /**
     * Gson writes this field under the key mSectionType. Renaming the key would load files already
     * written with no section type.
     */
    @SerializedName("mSectionType")
    private final SensorComponentTypes sectionType;

    public SensorConfigSection(final SensorComponentTypes sectionType, final Map<String, Object> configSettings) {
        super(configSettings);
        this.sectionType = sectionType;
    }

    public SensorComponentTypes getSectionType() {
        return sectionType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SensorConfigSection)) {
            return false;
        }
        // The inherited state and the type must both match.
        if (!super.equals(o)) {
            return false;
        }

        final SensorConfigSection that = (SensorConfigSection) o;

        return sectionType == that.sectionType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null type hashes to 0.
        result = 31 * result + (sectionType != null ? sectionType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SensorConfigSection{"
                + "sectionType=" + sectionType
                + "} " + super.toString();
    }
}
