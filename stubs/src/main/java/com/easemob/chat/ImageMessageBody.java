// Stand-in for the Easemob IM SDK (com.easemob.chat.ImageMessageBody).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File imageFile) {
        super(imageFile);
    }
}
