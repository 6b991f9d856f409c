// Stand-in for the Easemob IM SDK (com.easemob.chat.EMConversation): the logged-in user's chat
// with one peer. The messages loaded into memory are a tail of the history that EMBroker stores.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    public enum EMConversationType {
        Chat
    }

    private final String owner;
    private final String username;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String owner, String username) {
        this.owner = owner;
        this.username = username;
    }

    public String getUserName() {
        return username;
    }

    /** The messages loaded into memory, oldest first (a copy). */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    /** Number of stored messages, loaded or not. */
    public int getAllMsgCount() {
        return EMBroker.count(owner, username);
    }

    /** Loads up to pageSize stored messages older than startMsgId (null = the newest) in front of the loaded ones. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> page = EMBroker.page(owner, username, startMsgId, pageSize);
        messages.addAll(0, page);
        return page;
    }

    public synchronized EMMessage getMessage(int position) {
        return messages.get(position);
    }

    /** Appends and stores a message; an outgoing one is sent later with EMChatManager.sendMessage. */
    public synchronized void addMessage(EMMessage msg) {
        messages.add(msg);
        EMBroker.store(owner, username, msg);
    }

    public synchronized void removeMessage(String msgId) {
        messages.removeIf(m -> m.getMsgId().equals(msgId));
        EMBroker.remove(owner, username, msgId);
    }

    synchronized void received(EMMessage msg) {
        messages.add(msg);
        unreadMsgCount++;
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void markAllMessagesAsRead() {
        unreadMsgCount = 0;
    }
}
