/*
 * Posts one system notification for an incoming chat message and removes it again. onNewMsg builds
 * an intent to ChatFriendActivity with the sender id as FriendID, wraps it in a PendingIntent, and
 * posts it under NOTIFY_ID. reset cancels that same id. Because the id never changes, a new
 * message replaces the previous notification instead of adding another.
 */
package com.easemob.applib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.zaldevel.forum.R;

import ui.friend.ChatFriendActivity;

/**
 * System notification for chat messages that no open chat screen shows. A tap opens the chat with
 * the sender.
 */
public class HXNotifier {

    /**
     * Serves as both the notification id and the PendingIntent request code.
     */
    private static final int NOTIFY_ID = 341;

    private final Context context;

    public HXNotifier(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void onNewMsg(EMMessage message) {
        Intent intent = new Intent(context, ChatFriendActivity.class);
        intent.putExtra("FriendID", message.getFrom());
        // The stored context need not be an Activity, and starting an activity from outside one
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is always the same, so FLAG_UPDATE_CURRENT makes the existing
        // PendingIntent take the latest sender's FriendID.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A text message shows its own body; every other type shows a fixed label.
        String text = message.getType() == EMMessage.Type.TXT
                ? ((TextMessageBody) message.getBody()).getMessage() : "发来一条新消息";
        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("新消息").setContentText(text).setContentIntent(contentIntent)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).getNotification();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
    }

    /** Removes the notification, e.g. when a chat screen comes to the front. */
    public void reset() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
    }
}
