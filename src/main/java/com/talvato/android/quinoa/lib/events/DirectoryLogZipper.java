/*
 * Compresses each given file into its own new archive in one directory, then deletes the file. A
 * static lock covers every instance, so concurrent calls on any zipper run one after another.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

/**
 * Zips any number of log files into the target directory and deletes the originals
 */
public class DirectoryLogZipper
{
    private final static Object LOCK = new Object();

    private final File directory;

    private final String appId;

    private final String userId;

    private final EventItemFileTypes eventFileType;

    public DirectoryLogZipper(final File directory, final String appId, final String userId)
    {
        this.directory = directory;
        this.appId = appId;
        this.userId = userId;

        this.eventFileType = EventItemFileTypes.ZIPPED;
    }

    private File createNewZip()
    {
        // For app id "com.example.app" this becomes "comexampleapp_<user>_<uuid>", so the full
        // name is "edz_comexampleapp_<user>_<uuid>.gz".
        String obfuscatedFileName = appId.replace(".", "") + "_" + userId + "_" + UUID.randomUUID().toString();

        return new File(directory, eventFileType.getPrefix() + "_" + obfuscatedFileName + "." + eventFileType.getExtension());
    }

    public void compressDirectory(final Collection<File> sourceFiles, final FileUtil fileUtil)
    {
        if (sourceFiles.size() == 0)
        {
            return;
        }

        synchronized (LOCK)
        {
            for (File source : sourceFiles)
            {
                File zip = createNewZip();
                fileUtil.zipIt(source.getAbsolutePath(), zip.getAbsolutePath());
                // Deletion runs only after zipIt returns; if zipIt throws, the loop stops, and
                // this source and the rest stay on disk.
                source.delete();
            }
        }
    }
}
