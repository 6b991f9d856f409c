/*
 * Builds status-bar notifications and posts them through the system NotificationManager, taken
 * from the BaseApplication instance. getInstance hands out one shared helper. Each Send method
 * makes a Notification that plays the default sound and clears itself when tapped, attaches a
 * PendingIntent that opens an activity, and posts it. SendPushHelp draws a custom layout through
 * the inner class and posts under id -1. The other three methods share id -2, so each one replaces
 * whichever of them was shown last.
 */
package com.zaldevel.commutils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zaldevel.baseclass.BaseApplication;

public class NotificationHelper {

	/**
	 * Created on first use of getInstance, without locking.
	 */
	private static NotificationHelper NotificationService = null;
	
	
	public static NotificationHelper getInstance() {
	        if (NotificationService == null)
	        	NotificationService = new NotificationHelper();
	        return NotificationService;
	}
	@SuppressLint("HandlerLeak")
	public void SendPushHelp(String title,String url,Class<?> OpurlActivity) {
		BaseApplication baseapp = BaseApplication.getInstance();
		NotificationManager sPushManager = (NotificationManager) baseapp.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The url argument is passed as scontext, so it is both the notification's visible text
	    // and the pushurl extra. The constructor never reads the id argument -1.
	    PushHelpNotificationClass notify = new PushHelpNotificationClass(baseapp,title,url,-1,OpurlActivity);
	    // Id -1 is not used by the other methods, so this notification shows beside theirs. A
	    // second SendPushHelp call replaces the first.
	    sPushManager.notify(-1, notify);
	}
	
	/**
	 * This is a non-static inner class, so it can only be built through a NotificationHelper
	 * instance, as SendPushHelp does.
	 */
	public class PushHelpNotificationClass extends Notification { 
		private Context mContext;  
		public PushHelpNotificationClass(Context context,String stitle,String scontext,int id,Class<?> OpurlActivity) {
			// This older constructor takes an icon, ticker text and timestamp. The fixed string is
			// the ticker shown when the notification is posted.
			super(R.drawable.ic_launcher, "新内容",System.currentTimeMillis());
		    this.mContext = context;
		    // 16 is FLAG_AUTO_CANCEL, the same as 0x10 below, so tapping the notification
		    // dismisses it.
		    this.flags = 16;
		    this.defaults = Notification.DEFAULT_SOUND;
			RemoteViews view_custom = new RemoteViews(mContext.getPackageName(),R.layout.push_bind_link); 
	        view_custom.setImageViewResource(R.id.custom_icon,R.drawable.ic_launcher); 
	        view_custom.setTextViewText(R.id.tv_custom_title,stitle); 
	        view_custom.setTextViewText(R.id.tv_custom_content,scontext); 
	        // The time shown is taken when the notification is built, not when it is tapped.
	        view_custom.setTextViewText(R.id.tv_custom_time,CommFunClass.getDateFarmat("HH:mm")); 
             this.contentView = view_custom;
             Intent intent = new Intent(mContext, OpurlActivity);
             intent.putExtra("pushurl", scontext);
             // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for this
             // activity, so a tap delivers the latest pushurl.
             PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
             this.contentIntent = pIntent;
	    } 
	}
	
	/**
	 * Opens openActivity by explicit class; pTitle and pContext become the title and text of the
	 * notification.
	 */
	public void SendNotification(String pTitle,String pContext,Class<?> openActivity) {
		BaseApplication baseapp = BaseApplication.getInstance();
        NotificationManager sPushManager = (NotificationManager) baseapp
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mnotification = new Notification(R.drawable.ic_launcher,
                null, java.lang.System.currentTimeMillis());
        mnotification.flags = 0x10;
        mnotification.defaults = Notification.DEFAULT_SOUND;
        Intent openintent= new Intent(baseapp, openActivity);
        // Request code 0 and an explicit class identify the PendingIntent. FLAG_UPDATE_CURRENT
        // reuses an existing match for the same activity rather than creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(baseapp.getApplicationContext(), 0, openintent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setLatestEventInfo fills the standard layout with the title, the text and the intent
        // that runs on tap.
        mnotification.setLatestEventInfo(baseapp.getApplicationContext(), pTitle,
                pContext, contentIntent);
        // Id -2 is shared with SendAgentNotification and SendNewNotification, so posting here
        // replaces any of theirs still showing.
        sPushManager.notify(-2, mnotification);
	}
	
	public void SendAgentNotification() {
		BaseApplication baseapp = BaseApplication.getInstance();
        NotificationManager sPushManager = (NotificationManager) baseapp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mnotification = new Notification(R.drawable.ic_launcher,
                null, java.lang.System.currentTimeMillis());
        mnotification.flags = 0x10;
        mnotification.defaults = Notification.DEFAULT_SOUND;
        Intent intent = new Intent();
        // The intent is implicit, so it opens whichever activity declares this action in its
        // intent filter.
        intent.setAction("Zaldevel_AgentManage");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(baseapp.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mnotification.setLatestEventInfo(baseapp.getApplicationContext(), "代理信息",
                "新增加二级代理商或客户", contentIntent);
        sPushManager.notify(-2, mnotification);
	}
	
	public void SendNewNotification(String purl,String pTitle) {
		BaseApplication baseapp = BaseApplication.getInstance();
        NotificationManager sPushManager = (NotificationManager) baseapp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mnotification = new Notification(R.drawable.ic_launcher,
                null, java.lang.System.currentTimeMillis());
        mnotification.flags = 0x10;
        mnotification.defaults = Notification.DEFAULT_SOUND;
        Intent intent = new Intent();
        intent.setAction("Zaldevel_ShowOpenURL");
        // Intent matching ignores extras, so FLAG_UPDATE_CURRENT below writes this pushurl into
        // any earlier PendingIntent for the same action.
        intent.putExtra("pushurl", purl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(baseapp.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mnotification.setLatestEventInfo(baseapp.getApplicationContext(), "最新资讯",pTitle, contentIntent);
        sPushManager.notify(-2, mnotification);
	}
}
