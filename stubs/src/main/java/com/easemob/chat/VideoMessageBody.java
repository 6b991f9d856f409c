// Stand-in for the Easemob IM SDK (com.easemob.chat.VideoMessageBody).
package com.easemob.chat;

import java.io.File;

public class VideoMessageBody extends FileMessageBody {
    private final String localThumb;
    private final int length;
    private final long fileLength;

    public VideoMessageBody(File videoFile, String thumbPath, int length, long fileLength) {
        super(videoFile);
        this.localThumb = thumbPath;
        this.length = length;
        this.fileLength = fileLength;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    /** Length in seconds. */
    public int getLength() {
        return length;
    }

    public long getVideoFileLength() {
        return fileLength;
    }
}
