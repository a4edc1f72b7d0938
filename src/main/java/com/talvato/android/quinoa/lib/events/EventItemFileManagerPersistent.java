package com.talvato.android.quinoa.lib.events;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;

import java.io.File;

/**
 * Component responsible for storing the latest active log file name
 */
public class EventItemFileManagerPersistent implements IManageEventItemFiles
{
    static final String EVENT_DATA_FILE_STORE = "IManageEventItemFiles";

    static final String FILE_PREFIX = "file_";

    private SharedPreferences reader;

    private String componentName;

    /**
     * The preference key is "file_" plus the component name, so each component tracks its own
     * current file.
     */
    public EventItemFileManagerPersistent(final QuinoaContext context, final String componentName)
    {
        // Ensure the current file path knows it can be set/used across processes
        this.reader = context.getMultiProcessSharedPreferences(EVENT_DATA_FILE_STORE);
        this.componentName = componentName;
    }

    @Override
    public File getCurrentFile()
    {
        // A stored name whose file was deleted is cleared here. The caller then gets null and
        // creates a fresh file instead of writing to a missing path.
        String filename = getCurrentFileName();

        // null if no file has been saved
        if (filename == null)
        {
            return null;
        }

        // ensure file exists
        File file = new File(filename);

        if (file.exists())
        {
            return file;
        }
        else
        {
            // remove the shared preference so a new filename will be created
            resetFileName();
            return null;
        }
    }

    @Override
    public String getCurrentFileName()
    {
        return reader.getString(FILE_PREFIX + componentName, null);
    }

    @Override
    public void resetFileName()
    {
        // apply() updates the in-memory value at once and writes to disk in the background.
        reader.edit().remove(FILE_PREFIX + componentName).apply();
    }

    @Override
    public void saveCurrentFileName(final String currentFileName)
    {
        SharedPreferences.Editor editor = reader.edit();
        editor.putString(FILE_PREFIX + componentName, currentFileName);
        editor.apply();
    }
}
