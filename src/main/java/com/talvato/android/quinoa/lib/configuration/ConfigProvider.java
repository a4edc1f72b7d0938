package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Process-wide holder of the current config, loaded lazily from the config file. INSTANCE also
 * serves as the lock for this class, ConfigFileReader and ConfigFileWriter.
 */
public class ConfigProvider {

    public static final ConfigProvider INSTANCE = new ConfigProvider();

    private static final Tracer TRACER = new Tracer("ConfigProvider");
    private ConfigSettingsStatusResult configSettingsStatusResult;
    private QuinoaContext quinoaContext;
    private ConfigFileReader configFileReader;

    private ConfigProvider() {
    }

    /**
     * Lets the context and reader be injected. Instances built this way still synchronize on
     * INSTANCE, not on themselves.
     */
    ConfigProvider(final QuinoaContext quinoaContext, final ConfigFileReader configFileReader) {
        this.quinoaContext = quinoaContext;
        this.configFileReader = configFileReader;
    }

    /**
     * Not synchronized itself; it is reached only from getConfigSettingsStatusResult while the
     * INSTANCE lock is held.
     */
    private ConfigFileReader getConfigFileReader() {
        if (configFileReader == null) {
            configFileReader = new ConfigFileReader();
        }
        return configFileReader;
    }

    /**
     * Not synchronized itself; it is reached only from getConfigSettingsStatusResult while the
     * INSTANCE lock is held.
     */
    private QuinoaContext getQuinoaContext() {
        if (quinoaContext == null) {
            quinoaContext = new QuinoaContext(Sense360Internal.getApplicationContext());
        }
        return quinoaContext;
    }

    /**
     * Returns null when no config file has been loaded or the stored result has no sensor
     * settings.
     */
    private SensorConfigSettings getSensorConfigSettings() {
        SensorConfigSettings sensorConfigSettings = null;

        final ConfigSettingsStatusResult settingsResult = getConfigSettingsStatusResult();
        if (settingsResult != null) {
            sensorConfigSettings = settingsResult.getSensorConfigSettings();
        }
        return sensorConfigSettings;
    }

    /**
     * The getter is chosen by the runtime class of defaultValue; for example, an Integer default
     * of 5 reads getIntegerValue. A null default or any other type, such as Double, logs an error
     * and returns the default unchanged.
     */
    private <T> T getValueByType(final ConfigSection section,
                                 final String key,
                                 final T defaultValue) {

        T value = defaultValue;

        if (value instanceof String) {
            value = (T) section.getStringValue(key);
        } else if (value instanceof Boolean) {
            value = (T) section.getBooleanValue(key);
        } else if (value instanceof Integer) {
            value = (T) section.getIntegerValue(key);
        } else if (value instanceof Long) {
            value = (T) section.getLongValue(key);
        } else {
            TRACER.traceError(new IllegalArgumentException("Unsupported type of " + value));
        }
        return value;
    }

    /**
     * Returns -1 while no config is loaded.
     */
    public int getConfigId() {
        int configId = -1;

        // lock the configProvider instance as a sync point
        synchronized (INSTANCE) {
            final SensorConfigSettings settings = getSensorConfigSettings();
            if (settings != null) {
                configId = getSensorConfigSettings().getConfigId();
            }
        }

        return configId;
    }

    /**
     * Given a section of the configuration, this method will return the value of the given key using
     * the data type of the defaultValue. Supported types are Boolean, String, Integer and Long.
     *
     * @param section       The configuration section to read from
     * @param key           The config key to get the value for
     * @param defaultValue  The default value, which will also determine the type of the returned value
     */
    public <T> T getConfigSectionValue(final ConfigSection section,
                                       final String key,
                                       final T defaultValue) {

        T value = null;
        // lock the configProvider instance as a sync point
        synchronized (ConfigProvider.INSTANCE) {
            // A null from the section means the key is missing, so the default is used with a
            // warning. A null default therefore yields null.
            value = getValueByType(section, key, defaultValue);
            if (null == value) {
                TRACER.traceWarning("Missing '" + key + "' value in config section");
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * A null load result is not cached, so each call retries the file read until a config file
     * exists.
     */
    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        // lock the configProvider instance as a sync point
        synchronized (ConfigProvider.INSTANCE) {
            if (configSettingsStatusResult == null) {
                configSettingsStatusResult = getConfigFileReader().loadFromJson(ConfigSettingsLoader
                        .getConfigFilePath(getQuinoaContext()));
            }
            return configSettingsStatusResult;
        }
    }

    /**
     * Gets the data collection config value. Note that the value retrieved includes type of the defaultValue parameter.
     */
    public <T> T getDataCollectionConfigValue(final DataCollectionConfigType type,
                                              final String key,
                                              final T defaultValue) {

        // Java monitors are reentrant, so the nested synchronized blocks on INSTANCE do not
        // deadlock.
        synchronized (INSTANCE) {
            return getDataCollectionConfigValue(getSensorConfigSettings(), type, key, defaultValue);
        }

    }

    /**
     * Gets the data collection config value using the given sensor config settings.
     * Note that the value retrieved includes type of the defaultValue parameter.
     */
    public <T> T getDataCollectionConfigValue(final SensorConfigSettings sensorConfigSettings,
                                              final DataCollectionConfigType type,
                                              final String key,
                                              final T defaultValue) {

        synchronized (INSTANCE) {

            // A missing sections map or a missing section returns the default without a warning,
            // unlike a missing key.
            if ((sensorConfigSettings == null) || (sensorConfigSettings.getDataCollectionSections() ==
                    null)) {
                return defaultValue;
            }
            // Sections are looked up by type.toString().
            final DataCollectionConfigSection section =
                    sensorConfigSettings.getDataCollectionSections().get(type.toString());
            if (section == null) {
                return defaultValue;
            }
            return getConfigSectionValue(section, key, defaultValue);
        }
    }

    /**
     * Gets the general config value. Note that the value retrieved includes type of the defaultValue parameter.
     */
    public <T> T getGeneralConfigValue(final GeneralConfigType type,
                                       final String key,
                                       final T defaultValue) {

        synchronized (INSTANCE) {
            return getGeneralConfigValue(getSensorConfigSettings(), type, key, defaultValue);
        }
    }

    /**
     * Gets the general config value using the given sensor config settings.
     * Note that the value retrieved includes type of the defaultValue parameter.
     */
    public <T> T getGeneralConfigValue(final SensorConfigSettings sensorConfigSettings,
                                       final GeneralConfigType type,
                                       final String key,
                                       final T defaultValue) {

        synchronized (INSTANCE) {

            if ((sensorConfigSettings == null) || (sensorConfigSettings.getGeneralSections() ==
                    null)) {
                return defaultValue;
            }
            final GeneralConfigSection section =
                    sensorConfigSettings.getGeneralSections().get(type.toString());
            if (section == null) {
                return defaultValue;
            }
            return getConfigSectionValue(section, key, defaultValue);
        }
    }

    /**
     * Clearing and reloading happen under one lock, so other threads never see the cleared field.
     * If the file is unreadable, the field stays null and later calls retry.
     */
    public void refreshConfig() {
        // lock the configProvider instance as a sync point
        synchronized (ConfigProvider.INSTANCE) {
            configSettingsStatusResult = null;
            getConfigSettingsStatusResult();
        }
    }
}
