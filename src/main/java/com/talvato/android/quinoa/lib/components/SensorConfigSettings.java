package com.talvato.android.quinoa.lib.components;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigSection;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A downloaded config: its id and name, and its COMPONENTS, GENERAL and DATA_COLLECTION sections,
 * each keyed by the name of its type. It is written to and read from the config file with plain
 * Gson, so the maps keep their section classes as declared types.
 */
public class SensorConfigSettings {

    /**
     * The serialized names are the keys in the stored config file. Changing one makes files
     * already written load with that field missing.
     */
    @SerializedName("mConfigId")
    private final int configId;
    @SerializedName("mName")
    private final String name;
    /**
     * Each map is keyed by type.toString(), for example "ACCELEROMETER". A LinkedHashMap keeps the
     * order in which sections were added.
     */
    @SerializedName("mSensorSections")
    private final Map<String, SensorConfigSection> sensorSections = new LinkedHashMap<>();
    @SerializedName("mGeneralSections")
    private final Map<String, GeneralConfigSection> generalSections = new LinkedHashMap<>();
    @SerializedName("mDataCollectionSections")
    private final Map<String, DataCollectionConfigSection> dataCollectionSections = new LinkedHashMap<>();

    /**
     * The section maps start empty. Sections are added after construction with the add methods.
     */
    public SensorConfigSettings(final int configId, final String name) {
        this.configId = configId;
        this.name = name;
    }

    /**
     * A section added again for the same type replaces the earlier one.
     */
    public void addSensorSection(final SensorComponentTypes type, final Map<String, Object> configSettings) {
        // type must not be null: toString() on it throws before anything is stored.
        sensorSections.put(type.toString(), new SensorConfigSection(type, configSettings));
    }

    public void addGeneralSection(final GeneralConfigType type, final Map<String, Object> configSettings) {
        generalSections.put(type.toString(), new GeneralConfigSection(type, configSettings));
    }

    public void addDataCollectionSection(final DataCollectionConfigType type, final Map<String, Object> configSettings) {
        dataCollectionSections.put(type.toString(), new DataCollectionConfigSection(type, configSettings));
    }

    public int getConfigId() {
        return configId;
    }

    /**
     * Returns a live view of the map's values. Sections added later show up, and removing through
     * its iterator removes them from the config.
     */
    public Iterable<SensorConfigSection> getSensorSections() {
        return sensorSections.values();
    }

    /**
     * The map itself is returned, not a copy, so callers can change the config through it.
     */
    public Map<String, GeneralConfigSection> getGeneralSections() {
        return generalSections;
    }

    public Map<String, DataCollectionConfigSection> getDataCollectionSections() {
        return dataCollectionSections;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SensorConfigSettings that = (SensorConfigSettings) o;

        if (configId != that.configId) {
            return false;
        }
        // name may be null. Two null names count as equal.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (sensorSections != null ? !sensorSections.equals(that.sensorSections) : that.sensorSections != null) {
            return false;
        }
        if (generalSections != null ? !generalSections.equals(that.generalSections) : that.generalSections != null) {
            return false;
        }
        return dataCollectionSections != null ? dataCollectionSections.equals(that.dataCollectionSections) : that.dataCollectionSections == null;
    }

    @Override
    public int hashCode() {
        // Every field takes part in the hash, so two settings equal by equals() always hash alike.
        int result = configId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (sensorSections != null ? sensorSections.hashCode() : 0);
        result = 31 * result + (generalSections != null ? generalSections.hashCode() : 0);
        result = 31 * result + (dataCollectionSections != null ? dataCollectionSections.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SensorConfigSettings{"
                + "configId=" + configId
                + ", name='" + name + '\''
                + ", sensorSections=" + sensorSections
                + ", generalSections=" + generalSections
                + ", dataCollectionSections=" + dataCollectionSections
                + '}';
    }
}
