/*
 * Tracks the file that events currently go to, by name, and can save or reset that name.
 */
package com.talvato.android.quinoa.lib.events;

import java.io.File;

public interface IManageEventItemFiles {

    File getCurrentFile();

    String getCurrentFileName();

    void resetFileName();

    void saveCurrentFileName(String fileName);
}
