// Stand-in for the Easemob IM SDK (com.easemob.chat.EMMessage): one chat message with its body,
// direction, send status and string attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public Status status = Status.CREATE;
    public Direct direct;

    private final Type type;
    private String msgId = UUID.randomUUID().toString();
    private long msgTime = System.currentTimeMillis();
    private String from;
    private String to;
    private MessageBody body;
    private final Map<String, String> attributes = new HashMap<String, String>();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    /** A new outgoing message; it keeps status CREATE until it is sent. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage msg = new EMMessage(type, Direct.SEND);
        msg.from = EMChatManager.getInstance().getCurrentUser();
        return msg;
    }

    /** The copy that the receiver keeps: same id, time, body and attributes. */
    EMMessage copyForReceiver() {
        EMMessage in = new EMMessage(type, Direct.RECEIVE);
        in.msgId = msgId;
        in.msgTime = msgTime;
        in.from = from;
        in.to = to;
        in.body = body;
        in.attributes.putAll(attributes);
        in.status = Status.SUCCESS;
        return in;
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    /** Sets the recipient's user name. */
    public void setReceipt(String username) {
        to = username;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }
}
