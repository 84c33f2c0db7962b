// Stand-in for the Easemob chat SDK (com.easemob.util.PathUtil): the folders for chat attachments,
// under the app's files folder (set by EMChat.init) or, before that, the temp folder.
package com.easemob.util;

import android.content.Context;

import java.io.File;

public class PathUtil {
    private static final PathUtil INSTANCE = new PathUtil();
    private File root = new File(System.getProperty("java.io.tmpdir"), "chat");

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        root = new File(context.getFilesDir(), "chat");
    }

    private synchronized File dir(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    public File getImagePath() {
        return dir("image");
    }

    public File getVoicePath() {
        return dir("voice");
    }

    public File getVideoPath() {
        return dir("video");
    }

    public File getFilePath() {
        return dir("file");
    }
}
