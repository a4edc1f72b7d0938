/*
 * Each method returns true without checking anything, so a caller's branch for a missing library
 * never runs with this class.
 */
package com.talvato.android.quinoa.lib.testing;

public class LibraryChecker
{
    public LibraryChecker()
    {
    }

    public boolean gpsLocationModuleExists()
    {
        return true;
    }

    public boolean gpsGcmModuleExists()
    {
        return true;
    }

    public boolean okioExists()
    {
        return true;
    }

    public boolean gsonExists()
    {
        return true;
    }

    public boolean okHttpExists()
    {
        return true;
    }
}
