package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson-mapped "config" object of the config download reply. The settings map holds the
 * COMPONENTS, GENERAL and DATA_COLLECTION maps; any field missing from the JSON stays null.
 */
class SensorConfigDownloadResponse {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("settings")
    private Map<String, Object> settings;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SensorConfigDownloadResponse))
            return false;
        SensorConfigDownloadResponse other = (SensorConfigDownloadResponse) obj;

        // Null fields are equal only to null, so two replies missing the same field still compare
        // equal.
        if (this.id != null ? !this.id.equals(other.id) : other.id != null)
            return false;
        if (this.name != null ? !this.name.equals(other.name) : other.name != null)
            return false;
        // Settings compare by Map.equals, so key order in the JSON does not matter.
        return this.settings != null ? this.settings.equals(other.settings) : other.settings == null;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, which keeps hashCode consistent with the null handling in equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SensorConfigDownloadResponse{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", settings=" + settings +
                '}';
    }
}
