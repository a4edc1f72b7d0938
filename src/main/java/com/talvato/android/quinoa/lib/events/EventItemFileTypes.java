package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.PathHelper;

import java.io.File;

/**
 * Classification types for log files within an application event directory
 */
public enum EventItemFileTypes
{
    // vedf_ files still need to be annotated
    TO_BE_ANNOTATED("vedf", "log"),

    // edf_ files are regular log files, later zipped into edz_ files
    REGULAR("edf", "log"),

    // edz_ files are zipped log files
    ZIPPED("edz", "gz");

    private String prefix;

    private String extension;

    EventItemFileTypes(String prefix, String extension)
    {
        this.prefix = prefix;
        this.extension = extension;
    }

    public String getExtension()
    {
        return this.extension;
    }

    public String getPrefix()
    {
        return this.prefix;
    }

    /**
     * The extension match ignores case, but the prefix match does not. The prefix test has no
     * underscore, so any name starting with the prefix passes. "vedf_..." does not start with
     * "edf", so REGULAR never matches TO_BE_ANNOTATED files.
     */
    public boolean is(String filename)
    {
        return PathHelper.getFileExtension(filename).equalsIgnoreCase(this.extension) && filename.startsWith(this.prefix);
    }

    public boolean is(File file)
    {
        // Only the text after the last backslash, '|' or separator is tested.
        String[] pathParts = file.getName().split("[\\\\|" + File.separator + "]");
        return is(pathParts[pathParts.length - 1]);
    }
}
