// Stand-in for the Easemob IM SDK (com.easemob.chat.EMChatManager): login, conversations, sending
// and event listeners, over the in-JVM broker EMBroker. Callbacks and events run on the calling
// thread (a server push runs them on the server's thread).
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static final EMChatManager instance = new EMChatManager();

    private volatile String currentUser;
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private final Map<EMEventListener, List<Event>> listeners = new LinkedHashMap<EMEventListener, List<Event>>();

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Accepts any non-empty user name and password; messages that came while away follow the login. */
    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            callback.onError(-1005, "invalid user name or password");
            return;
        }
        synchronized (this) {
            if (!username.equals(currentUser))
                conversations.clear();
            currentUser = username;
        }
        callback.onSuccess();
        for (EMMessage msg : EMBroker.takePending(username))
            onReceived(msg);
    }

    public synchronized void logout() {
        currentUser = null;
        conversations.clear();
    }

    /** The logged-in user name, or null. */
    public String getCurrentUser() {
        return currentUser;
    }

    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null)
            conversations.put(username, conversation = new EMConversation(currentUser, username));
        return conversation;
    }

    public EMConversation getConversationByType(String username, EMConversation.EMConversationType type) {
        return getConversation(username);
    }

    /** Registers (or re-registers) a listener for the given events only. */
    public void registerEventListener(EMEventListener listener, Event[] events) {
        synchronized (listeners) {
            listeners.put(listener, Arrays.asList(events));
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends msg to msg.getTo(): stored for both users, handed to the receiver, then acknowledged
     * (onSuccess and EventDeliveryAck). Without a login or a recipient it fails through onError.
     */
    public void sendMessage(EMMessage msg, EMCallBack callback) {
        String user = currentUser;
        if (user == null || msg.getTo() == null) {
            msg.status = EMMessage.Status.FAIL;
            if (callback != null)
                callback.onError(-1001, user == null ? "not logged in" : "no recipient");
            return;
        }
        msg.status = EMMessage.Status.INPROGRESS;
        msg.setFrom(user);
        EMBroker.store(user, msg.getTo(), msg);
        EMBroker.deliver(msg);
        msg.status = EMMessage.Status.SUCCESS;
        if (callback != null)
            callback.onSuccess();
        fire(Event.EventDeliveryAck, msg);
    }

    /** A message for the logged-in user arrived from the broker. */
    void onReceived(EMMessage msg) {
        if (msg.getType() == EMMessage.Type.CMD) {
            fire(Event.EventNewCMDMessage, msg);
        } else {
            getConversation(msg.getFrom()).received(msg);
            fire(Event.EventNewMessage, msg);
        }
    }

    private void fire(Event event, Object data) {
        List<EMEventListener> targets = new ArrayList<EMEventListener>();
        synchronized (listeners) {
            for (Map.Entry<EMEventListener, List<Event>> e : listeners.entrySet()) {
                if (e.getValue().contains(event))
                    targets.add(e.getKey());
            }
        }
        for (EMEventListener listener : targets)
            listener.onEvent(new EMNotifierEvent(event, data));
    }
}
