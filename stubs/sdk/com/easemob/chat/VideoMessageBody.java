// Stand-in for the Easemob chat SDK (com.easemob.chat.VideoMessageBody): a video and its thumbnail.
package com.easemob.chat;

import java.io.File;

public class VideoMessageBody extends FileMessageBody {
    private final String localThumb;
    private String thumbnailUrl;
    private final int length;
    private final long fileLength;

    public VideoMessageBody(File file, String localThumb, int length, long fileLength) {
        super(file);
        this.localThumb = localThumb;
        this.length = length;
        this.fileLength = fileLength;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** Length in seconds. */
    public int getLength() {
        return length;
    }

    public long getVideoFileLength() {
        return fileLength;
    }
}
