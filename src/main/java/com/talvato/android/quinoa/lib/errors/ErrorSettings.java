package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigKeys;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsLoader;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Reads the error level that Tracer applies before recording an error. Tracer calls this for every
 * traced error, so the level is read straight from the config file rather than through
 * ConfigProvider, and nothing here throws or traces an error itself.
 */
public class ErrorSettings
{
    /**
     * Used while no config file, no ERROR_UPLOADING section or no valid "level" exists, so errors
     * are kept until a config says otherwise.
     */
    static final ErrorLevel DEFAULT_LEVEL = ErrorLevel.ERROR;

    /**
     * Set while this thread reads the config. Reading it can trace an error (for example when the
     * mock-location config cannot be written), and that nested error is then not recorded instead
     * of reading the config again without end.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private final ConfigFileReader configFileReader;

    public ErrorSettings(final ConfigFileReader configFileReader)
    {
        this.configFileReader = configFileReader;
    }

    /**
     * Returns the configured level, DEFAULT_LEVEL when it cannot be read, and NONE when called
     * while this thread is already reading.
     */
    public ErrorLevel getLevel(final QuinoaContext quinoaContext)
    {
        if (Boolean.TRUE.equals(READING.get()))
        {
            return ErrorLevel.NONE;
        }
        READING.set(Boolean.TRUE);
        try
        {
            // A missing or unknown level name gives null from getByName and then the default.
            final ErrorLevel level = ErrorLevel.getByName(readLevel(quinoaContext));
            return level != null ? level : DEFAULT_LEVEL;
        }
        catch (Exception e)
        {
            return DEFAULT_LEVEL;
        }
        finally
        {
            // Removed in finally, so the flag is cleared even when reading throws and the next
            // call on this thread reads again.
            READING.remove();
        }
    }

    private String readLevel(final QuinoaContext quinoaContext)
    {
        // The config file is loaded through configFileReader on every call.
        final ConfigSettingsStatusResult result =
                configFileReader.loadFromJson(ConfigSettingsLoader.getConfigFilePath(quinoaContext));
        final SensorConfigSettings settings = result != null ? result.getSensorConfigSettings() : null;
        if (settings == null || settings.getGeneralSections() == null)
        {
            return null;
        }
        final GeneralConfigSection section =
                settings.getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
        return section != null ? section.getStringValue(ConfigKeys.LEVEL) : null;
    }
}
