// Stand-in for the Easemob chat SDK (com.easemob.chat.NormalFileMessageBody): a sent file.
package com.easemob.chat;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody {
    private long fileSize;

    public NormalFileMessageBody(File file) {
        super(file);
        fileSize = file != null && file.exists() ? file.length() : 0;
    }

    public long getFileSize() {
        return fileSize;
    }
}
