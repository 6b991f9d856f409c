// Stand-in for the Easemob IM SDK (com.easemob.chat.CmdMessageBody): a command message that is
// delivered to the listeners but never stored in a conversation.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
