package com.talnodex.util;

import java.io.File;

/**
 * Makes sure a working directory exists, and empties it when asked.
 */
public class FileDirectoryHelper {

    /** Creates the directory and its parents when missing; true when it exists afterwards. */
    public boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the directory when missing and deletes the files and folders inside it. */
    public void clearDirectory(String path) {
        if (createDir(path)) {
            Tools.delAllFile(path);
        }
    }
}
