package com.talvato.android.quinoa.lib.configuration;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Defines a Quinoa configuration section with specific sensing settings for a sensor
 */
public class ConfigSection {
    private static final Tracer TRACER = new Tracer("ConfigSection");

    @SerializedName("mConfigSettings")
    private final Map<String, Object> configSettings;

    public ConfigSection(final Map<String, Object> configSettings) {
        this.configSettings = configSettings;
    }

    /**
     * Turns a null lookup into a RuntimeException that names the key. The getters also return null
     * for a value of the wrong type, so the Unwrapped getters throw in that case too.
     */
    private <T> T unwrapOptional(final String key, final T value) {
        if (value == null) {
            throw new RuntimeException("The key: '" + key + "' does not exist in the current config section");
        }
        return value;
    }

    /**
     * Equality rests only on the settings map, and two null maps count as equal. hashCode follows
     * the same rule.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigSection)) {
            return false;
        }

        final ConfigSection that = (ConfigSection) o;

        if (configSettings != null ? !configSettings.equals(that.configSettings) : that.configSettings != null) {
            return false;
        }

        return true;
    }

    /**
     * @return Boolean value for specified key in configSettings; null if the key is not present
     */
    public Boolean getBooleanValue(final String key) {
        Boolean value = null;
        if (configSettings.get(key) != null) {
            try {
                // Only a stored Boolean passes the cast. A string such as "true" is traced and
                // gives null.
                value = (Boolean) configSettings.get(key);
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
        }

        return value;
    }

    /**
     * @return Boolean value for specified key in configSettings, calling it will throw if the key is not present
     */
    public Boolean getBooleanValueUnwrapped(final String key) {
        return unwrapOptional(key, getBooleanValue(key));
    }

    /**
     * @return ConfigSection value for specified key in configSettings; null if the key is not present
     */
    public ConfigSection getConfigSection(final String key) {
        ConfigSection configSection = null;
        if (configSettings.get(key) != null) {
            try {
                // The unchecked cast tests only that the value is a Map. Any other value is traced
                // and gives null.
                Map<String, Object> map = (Map<String, Object>) configSettings.get(key);
                configSection = new ConfigSection(map);
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
        }
        return configSection;
    }

    /**
     * @return List of ConfigSection value for specified key in configSettings; null if the key is not present
     */
    public List<ConfigSection> getConfigSections(final String key) {
        Object value = configSettings.get(key);
        if (value != null) {
            // An empty list gives an empty result, not null.
            List<ConfigSection> result = new ArrayList<>();
            try {
                List<Map<String, Object>> list;
                list = (List<Map<String, Object>>) configSettings.get(key);
                // If any element is not a map, the whole call gives null, never a partial list.
                for (Map<String, Object> map : list) {
                    result.add(new ConfigSection(map));
                }
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * @return List of ConfigSection value for specified key in configSettings, calling it will throw if the key is not present
     */
    public List<ConfigSection> getConfigSectionsUnwrapped(final String key) {
        return unwrapOptional(key, getConfigSections(key));
    }

    /**
     * @return Enum value for spcified key in configSettings
     */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getEnumValueByName(final Class<T> enumClass, final String key) {
        final String text = getStringValue(key);
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // A missing or empty value gives null. A name matching no constant makes valueOf throw
        // IllegalArgumentException, and it is not caught here. Matching is case-sensitive.
        return Enum.valueOf(enumClass, text);
    }

    /**
     * @return Float value for specified key in configSettings; null if the key is not present
     */
    public Float getFloatValue(final String key) {
        Float value = null;
        if (configSettings.get(key) != null) {
            try {
                // Only a Double is accepted, which is how Gson reads a number into an Object-typed
                // map. An Integer stored here is traced and gives null.
                value = ((Double) configSettings.get(key)).floatValue();
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
        }

        return value;
    }

    /**
     * @return Integer value for specified key in configSettings; null if the key is not present
     */
    public Integer getIntegerValue(final String key) {
        Integer value = null;
        if (configSettings.get(key) != null) {
            try {
                // Any Number is accepted. Fractions truncate toward zero, so 2.9 gives 2. A Double
                // outside the int range clamps to Integer.MAX_VALUE or MIN_VALUE.
                value = ((Number) configSettings.get(key)).intValue();
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
        }

        return value;
    }

    /**
     * @return Long value for specified key in configSettings; null if the key is not present
     */
    public Long getLongValue(final String key) {
        Long value = null;
        if (configSettings.get(key) != null) {
            try {
                // Unlike getIntegerValue, only a Double is accepted. A value of 3.7 gives 3.
                value = ((Double) configSettings.get(key)).longValue();
            } catch (Exception e) {
                TRACER.traceError(e);
                return null;
            }
        }

        return value;
    }


    /**
     * @return String value for specified key in configSettings; null if the key is not present
     */
    public String getStringValue(final String key) {
        String value = null;
        if (configSettings.get(key) != null) {
            // Every non-null value passes through toString, so a stored Double 5.0 comes back as
            // "5.0".
            value = configSettings.get(key).toString();
        }
        return value;
    }

    /**
     * @return String value for specified key in configSettings, calling it will throw if the key is not present
     */
    public String getStringValueUnwrapped(final String key) {
        return unwrapOptional(key, getStringValue(key));
    }

    @Override
    public int hashCode() {
        return configSettings != null ? configSettings.hashCode() : 0;
    }

    /**
     * Traces each entry as key:value.
     */
    public void printValues() {
        for (Map.Entry<String, Object> entry : configSettings.entrySet()) {
            TRACER.trace(entry.getKey() + ":" + entry.getValue());
        }
    }

    @Override
    public String toString() {
        return "ConfigSection{"
                + "configSettings="
                + configSettings
                + '}';
    }
}
