// Stand-in for the Easemob IM SDK (com.easemob.chat.MessageBody): base of the message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}
