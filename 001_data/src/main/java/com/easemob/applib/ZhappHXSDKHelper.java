package com.easemob.applib;

import android.app.Activity;
import android.content.Intent;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;

import data.database.ChatFriendDBUtil;
import data.database.FriendMessageDBUtil;
import data.database.MessageWarnDBUtil;
import data.database.MyFriendDBUtil;
import data.entity.ChatFriendORM;
import data.entity.FriendMessageORM;
import data.entity.MessageWarnORM;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's IM helper: keeps the chat screens that are in the front and listens to every message.
 * Every chat message is stored in the FriendMessage table (the chat list's source); one that no chat
 * screen shows also becomes a notification. Command messages from the server:
 * "MessageWarn" (attributes Title, MType, MSysID, CreateDate) is stored in the MessageWarn table and
 * announced with the MessageShow broadcast; "AddFriend" starts the friend-request check.
 */
public class ZhappHXSDKHelper extends HXSDKHelper {

    private final List<Activity> activityList = new CopyOnWriteArrayList<Activity>();

    private final EMEventListener globalListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            EMMessage message = (EMMessage) event.getData();
            if (event.getEvent() == EMNotifierEvent.Event.EventNewCMDMessage) {
                onCmdMessage(message);
            } else {
                saveMessage(message);
                if (activityList.isEmpty())
                    getNotifier().onNewMsg(message);
            }
        }
    };

    /** Starts listening to new chat and command messages (once; a repeated call changes nothing). */
    public void notifyForRecevingEvents() {
        EMChatManager.getInstance().registerEventListener(globalListener, new EMNotifierEvent.Event[] {
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventNewCMDMessage });
    }

    private void onCmdMessage(EMMessage message) {
        String action = ((CmdMessageBody) message.getBody()).action;
        try {
            if ("MessageWarn".equals(action)) {
                MessageWarnORM dataORM = new MessageWarnORM();
                dataORM.setTitle(message.getStringAttribute("Title", ""));
                dataORM.setMType(message.getStringAttribute("MType", ""));
                dataORM.setMSysID(Integer.valueOf(message.getStringAttribute("MSysID", "0")));
                dataORM.setCreateDate(Long.valueOf(message.getStringAttribute("CreateDate", "0")));
                if (MessageWarnDBUtil.getInstance(appContext, GlobalApp.SDcardCommDir).update(dataORM))
                    appContext.sendBroadcast(new Intent(BaseConstants.Broadcast_MessageShow));
            } else if ("AddFriend".equals(action)) {
                appContext.sendBroadcast(new Intent(GlobalConstants.Broadcast_getAddFriend));
            }
        } catch (Exception e) {
            CommFunClass.LogE("cmd " + action + ": " + e.getMessage());
        }
    }

    /**
     * Writes a chat message into the FriendMessage table: a received one once (by its id) and unread, a sent one
     * read. MessageType is the ordinal of EMMessage.Type; the friend's name is the one the friend tables hold (for a
     * received message, from the server when they hold none), and all the friend's stored messages take it.
     */
    public void saveMessage(EMMessage message) {
        String me = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
        boolean received = message.direct == EMMessage.Direct.RECEIVE;
        String friendId = received ? message.getFrom() : message.getTo();
        String friendName = MyFriendDBUtil.getInstance(appContext).getFriendName(friendId);
        if (CommFunClass.IsEmpty(friendName))
            friendName = ChatFriendDBUtil.getInstance(appContext).getFriendName(friendId);

        FriendMessageORM dataORM = new FriendMessageORM();
        dataORM.setMsgID(message.getMsgId().hashCode());
        dataORM.setMessageID(message.getMsgId());
        dataORM.setRelateID(Integer.valueOf(me));
        dataORM.setFriendID(Integer.valueOf(friendId));
        dataORM.setFriendName(friendName);
        dataORM.setSender(Integer.valueOf(received ? friendId : me));
        dataORM.setReceiver(Integer.valueOf(received ? me : friendId));
        dataORM.setFContext(message.getType() == EMMessage.Type.TXT ? ((TextMessageBody) message.getBody()).getMessage() : "");
        dataORM.setMessageType(message.getType().ordinal());
        dataORM.setCreateDate(message.getMsgTime());
        dataORM.setReadState(received ? 0 : 1);
        synchronized (this) {
            if (received)
                FriendMessageDBUtil.getInstance(appContext).updateServer(dataORM);
            else
                FriendMessageDBUtil.getInstance(appContext).insert(dataORM);
            if (!CommFunClass.IsEmpty(friendName))
                FriendMessageDBUtil.getInstance(appContext).updateFriendName(me, friendId, friendName);
            else if (received)
                getFriendName(me, friendId);
        }
    }

    /** Asks the server for the name of a friend that the tables do not know, as the chat screen does, and stores it. */
    private void getFriendName(final String me, final String friendId) {
        new Thread() {
            @Override
            public void run() {
                String inputStr = requestFriendName(friendId);
                if (inputStr == null || inputStr.equals("noFriendName") || inputStr.equals(""))
                    return;
                try {
                    String[] slValue = inputStr.split("#");
                    ChatFriendORM dataORM = new ChatFriendORM();
                    dataORM.setFriendID(Integer.parseInt(slValue[0]));
                    dataORM.setShortName(slValue[1]);
                    // one fetch at a time: the tables' helpers close the shared database after each write
                    synchronized (ZhappHXSDKHelper.this) {
                        ChatFriendDBUtil.getInstance(appContext).updateFriend(dataORM);
                        FriendMessageDBUtil.getInstance(appContext).updateFriendName(me, friendId, slValue[1]);
                    }
                } catch (Exception e) {
                    CommFunClass.LogE("getFriendName: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * The server's getFriendName answer ("id#name", or "noFriendName"); null offline or when the request fails.
     * Blocks: call it off the UI thread.
     */
    public String requestFriendName(String friendId) {
        String inputStr = null;
        HttpURLConnection conn = null;
        try {
            if (NetworkUtils.getCacheNetState()) {
                Map<String, String> mapPost = new HashMap<String, String>();
                mapPost.put("FriendID", friendId);
                URL url = new URL(GlobalApp.getGlobalApp().GetAppConfig().getGetFriendUrl() + "/getFriendName/"
                        + CommFunClass.getHttpRequestXML(mapPost));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Only the read waits at most 5 seconds. The body is read only on HTTP 200, so any other status
                // leaves the answer null.
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200)
                    inputStr = CommFunClass.getUTF8String(conn.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return inputStr;
    }

    /** A chat screen came to the front; pair with popActivity. */
    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity))
            activityList.add(0, activity);
    }

    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }
}
