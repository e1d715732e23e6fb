package com.briritia.utils.file;

import java.io.File;

public class FileUtils {

    /**
     * Size of the file in bytes; 0 for a null path or a file that does not exist.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }
}
