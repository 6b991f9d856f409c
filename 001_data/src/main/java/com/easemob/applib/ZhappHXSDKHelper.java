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
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;

import data.database.MessageWarnDBUtil;
import data.entity.MessageWarnORM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's IM helper: keeps the chat screens that are in the front and listens to every message.
 * A chat message that no chat screen shows becomes a notification. Command messages from the server:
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
            } else if (activityList.isEmpty()) {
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

    /** A chat screen came to the front; pair with popActivity. */
    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity))
            activityList.add(0, activity);
    }

    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }
}
