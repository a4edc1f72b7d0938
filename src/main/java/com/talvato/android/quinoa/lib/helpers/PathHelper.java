package com.talvato.android.quinoa.lib.helpers;

import java.io.File;

public final class PathHelper {

    private PathHelper() {
    }

    /**
     * Returns the text after the last dot of the file name, without the dot, e.g. "gz" for
     * "dir/edz_1.gz". A name without a dot gives "".
     */
    public static String getFileExtension(String path) {
        // Without a separator lastIndexOf gives -1, so the whole path is the name. Dots in
        // directory names are ignored.
        String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        int dot = name.lastIndexOf('.');
        // Example: "a.tar.gz" gives "gz", and ".hidden" gives "hidden".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }
}
