/*
 * Serializes a ConfigSettingsStatusResult with Gson and writes it to a file as UTF-8, replacing
 * any earlier contents. The write runs while the provider singleton is locked, the same lock the
 * reader takes. I/O errors are only traced, so the caller cannot tell whether the write succeeded.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class ConfigFileWriter {

    private static final Tracer TRACER = new Tracer("ConfigFileWriter");

    private final Gson gson = new Gson();

    ConfigFileWriter() {
    }

    void write(final File file, final ConfigSettingsStatusResult configSettingsStatusResult) {
        TRACER.trace("Writing config file to " + file.getAbsolutePath());

        // lock the configProvider instance as a sync point
        synchronized (ConfigProvider.INSTANCE) {
            FileOutputStream fos = null;
            try {
                // Creates any missing parent directories first, so the first write can succeed on
                // a fresh install path.
                file.getParentFile().mkdirs();
                // Opening a FileOutputStream this way truncates an existing file, so the whole
                // config is rewritten each time.
                fos = new FileOutputStream(file);
                fos.write(gson.toJson(configSettingsStatusResult).getBytes("UTF-8"));
            } catch (FileNotFoundException e) {
                TRACER.traceError(e);
            } catch (UnsupportedEncodingException e) {
                TRACER.traceError(e);
            } catch (IOException e) {
                TRACER.traceError(e);
            } finally {
                // The stream is closed even after a failed write; a failure to close is traced as
                // well.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        TRACER.traceError(e);
                    }
                }
            }
        }
    }
}
