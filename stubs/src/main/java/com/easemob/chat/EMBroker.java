// Stand-in for the Easemob IM server: an in-JVM message broker and store. It keeps every user's
// history per peer, hands a message to the receiver's EMChatManager when that user is logged in
// (else at the next login), and lets the server replacement push text and command messages.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMBroker {

    /** History per "owner/peer", oldest first. Command messages are never stored. */
    private static final Map<String, List<EMMessage>> history = new HashMap<String, List<EMMessage>>();
    /** Messages for users who are not logged in, handed over at their next login. */
    private static final Map<String, List<EMMessage>> pending = new HashMap<String, List<EMMessage>>();

    /** Pushes a command message (EventNewCMDMessage) with the given string attributes. */
    public static void sendCmd(String fromUser, String toUser, String action, Map<String, String> attributes) {
        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        msg.addBody(new CmdMessageBody(action));
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet())
                msg.setAttribute(e.getKey(), e.getValue());
        }
        send(fromUser, toUser, msg);
    }

    /** Sends a text message from fromUser; it is stored for both users. */
    public static void sendText(String fromUser, String toUser, String text) {
        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
        msg.addBody(new TextMessageBody(text));
        send(fromUser, toUser, msg);
    }

    private static void send(String fromUser, String toUser, EMMessage msg) {
        msg.setFrom(fromUser);
        msg.setReceipt(toUser);
        msg.status = EMMessage.Status.SUCCESS;
        store(fromUser, toUser, msg);
        deliver(msg);
    }

    /** Stores the receiver's copy of a sent message and hands it over if the receiver is logged in. */
    static void deliver(EMMessage sent) {
        EMMessage in = sent.copyForReceiver();
        EMChatManager manager = EMChatManager.getInstance();
        synchronized (EMBroker.class) {
            store(in.getTo(), in.getFrom(), in);
            if (!in.getTo().equals(manager.getCurrentUser())) {
                List<EMMessage> list = pending.get(in.getTo());
                if (list == null)
                    pending.put(in.getTo(), list = new ArrayList<EMMessage>());
                list.add(in);
                return;
            }
        }
        manager.onReceived(in);
    }

    static synchronized List<EMMessage> takePending(String user) {
        List<EMMessage> list = pending.remove(user);
        return list == null ? new ArrayList<EMMessage>() : list;
    }

    /** Adds msg to owner's history with peer unless it is a command or already there. */
    static synchronized void store(String owner, String peer, EMMessage msg) {
        if (msg.getType() == EMMessage.Type.CMD)
            return;
        List<EMMessage> list = history(owner, peer);
        for (EMMessage m : list) {
            if (m.getMsgId().equals(msg.getMsgId()))
                return;
        }
        list.add(msg);
    }

    private static List<EMMessage> history(String owner, String peer) {
        String key = owner + "/" + peer;
        List<EMMessage> list = history.get(key);
        if (list == null)
            history.put(key, list = new ArrayList<EMMessage>());
        return list;
    }

    static synchronized int count(String owner, String peer) {
        return history(owner, peer).size();
    }

    /** Up to size messages just before beforeMsgId (null = the newest), oldest first. */
    static synchronized List<EMMessage> page(String owner, String peer, String beforeMsgId, int size) {
        List<EMMessage> list = history(owner, peer);
        int end = list.size();
        if (beforeMsgId != null) {
            end = 0;
            while (end < list.size() && !list.get(end).getMsgId().equals(beforeMsgId))
                end++;
        }
        return new ArrayList<EMMessage>(list.subList(Math.max(0, end - size), end));
    }

    static synchronized void remove(String owner, String peer, String msgId) {
        history(owner, peer).removeIf(m -> m.getMsgId().equals(msgId));
    }
}
