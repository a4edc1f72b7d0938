/*
 * Reads the persisted configuration JSON back into a ConfigSettingsStatusResult. It returns null
 * when the file is missing, empty or cannot be parsed. It locks the provider singleton, the same
 * object the writer locks, so a read cannot interleave with a write.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class ConfigFileReader {

    private static final Tracer TRACER = new Tracer("ConfigFileReader");

    public ConfigFileReader() {
    }

    /**
     * Returns null in three cases: the file is missing or empty, any Exception occurs, or an
     * AssertionError is caused by NoSuchMethodException.
     */
    public ConfigSettingsStatusResult loadFromJson(final File file) {
        try {
            final String fileContent = loadJsonString(file);

            // A missing file also reaches this point, because loadJsonString returns an empty
            // string for it.
            if (fileContent.isEmpty()) {
                return null;
            }

            final Gson gson = new Gson();
            return gson.fromJson(fileContent, ConfigSettingsStatusResult.class);

        } catch (final Exception ex) {
            TRACER.traceWarning("Failed to load config", ex);
            return null;
        } catch (final AssertionError ae) {
            // An AssertionError caused by a NoSuchMethodException is only logged; any other is rethrown
            final Exception ex = new Exception("Trapped thrown Error", ae);
            // Only this one cause of AssertionError is turned into null; any other AssertionError
            // propagates to the caller.
            if (ae.getCause() instanceof NoSuchMethodException) {
                TRACER.traceWarning("Failed to load config", ex);
                return null;
            } else {
                throw ae;
            }
        }
    }

    /**
     * Lines are joined with nothing between them, and a missing file returns an empty string
     * rather than throwing.
     */
    public String loadJsonString(File file) {
        String result = "";

        TRACER.trace("Reading config from file " + file.getAbsolutePath());

        // lock the configProvider instance as a sync point
        synchronized (ConfigProvider.INSTANCE) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(file);
                while (scanner.hasNext()) {
                    result += scanner.nextLine();
                }
            } catch (FileNotFoundException ex) {
                // A missing file leaves the result empty
            } finally {
                // Closing in finally releases the file even when reading throws.
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        return result;
    }
}
