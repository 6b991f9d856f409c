// Stand-in for the Easemob IM SDK (com.easemob.chat.FileMessageBody): a body with a local file.
// Both users are on this machine, so the receiver reads the sender's file directly.
package com.easemob.chat;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
    private final String localUrl;

    FileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }
}
