/*
 * Reads the VISIT_NA_CHECK general section of the current sensor config and exposes its "skip"
 * flag.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

public class VisitUtils {
    public static final String EXTRA_ALARM_INTERVAL_MS = "extra_alarm_interval";
    public static final String EXTRA_DETECT_TYPE = "extra_detect_type";
    public static final String EXTRA_REGISTER_VISIT_TYPE = "extra_visit_type";

    private static final Tracer TRACER = new Tracer(VisitUtils.class.getSimpleName());

    /**
     * Returns null when the status result, the sensor settings or the general sections are
     * missing, or when reading them raises an AssertionError, which is traced. The found entry is
     * cast to GeneralConfigSection.
     */
    private GeneralConfigSection loadConfig() {
        try {
            ConfigSettingsStatusResult configSettingsStatusResult = getConfigSettingsStatusResult();
            if (configSettingsStatusResult != null) {
                SensorConfigSettings settings = configSettingsStatusResult.getSensorConfigSettings();
                if (settings == null || settings.getGeneralSections() == null) {
                    return null;
                }

                return (GeneralConfigSection) settings.getGeneralSections().get(GeneralConfigType.VISIT_NA_CHECK.toString());
            } else {
                return null;
            }
        } catch (AssertionError err) {
            TRACER.traceError(new Exception(err));
            return null;
        }
    }

    ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
    }

    /**
     * Defaults to false when the section or its "skip" value is absent; for example, a section
     * whose skip is true returns true.
     */
    boolean shouldSkipVisitNaCheck() {
        GeneralConfigSection naConfig = loadConfig();

        boolean skip = false;
        if (naConfig != null) {
            Boolean skipProp = naConfig.getBooleanValue("skip");
            if (skipProp != null) {
                skip = skipProp;
            }
        }
        return skip;
    }
}
