/*
 * Lists the files directly inside one directory whose names match any of the given event file
 * types, matching on prefix and extension through EventItemFileTypes.is.
 */
package com.talvato.android.quinoa.lib.events;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;

/**
 * Responsible for determining which log files exist within an application event directory
 */
public class EventItemFileDirectory
{
    private final File directory;

    public EventItemFileDirectory(final File directory)
    {
        this.directory = directory;
    }

    public File getDirectory()
    {
        return directory;
    }

    /**
     * With no types passed, the filter loop never runs and accepts nothing, so the result is an
     * empty list.
     */
    public Collection<File> getFiles(final EventItemFileTypes... eventItemFileTypes)
    {
        File[] files = this.directory.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                for (EventItemFileTypes eventItemFileType : eventItemFileTypes)
                {
                    if (eventItemFileType.is(file.getName()))
                    {
                        return true;
                    }
                }
                return false;
            }
        });

        // listFiles returns null when the directory is missing or cannot be read. Swapping in an
        // empty array spares callers a null check. The list from Arrays.asList is fixed-size.
        if (files == null)
        {
            files = new File[0];
        }

        return Arrays.asList(files);
    }

    public String getPath()
    {
        return directory.getAbsolutePath();
    }
}
