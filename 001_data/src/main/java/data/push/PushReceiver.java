/*
 * Handles push broadcasts according to the integer action extra. One case turns a '#'-separated
 * payload into a notification. The other binds the device to the configured user's SysID as an
 * alias. Any exception is caught and logged.
 */
package data.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.calverio.GlobalApp;

import com.igexin.sdk.PushManager;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NotificationHelper;

/**
 * 个推消息接收器
 */
public class PushReceiver extends BroadcastReceiver {
	
	Context pContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		pContext = context;
		Bundle bundle = intent.getExtras();
		try {
			GlobalApp gApp = GlobalApp.getGlobalApp();
			switch (bundle.getInt("action")) {
			
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");

				if (payload != null) {
					String data = new String(payload);
					
					//处理新消息
					String[] slValue=data.split("#");
					// For the payload 'new#42#Hello', pid is '42' and the title is 'Hello'. Tokens
					// after the third are ignored, and fewer than three tokens throws an exception
					// that the catch below logs.
					if(slValue[0].equals("new")){
						String pid = slValue[1];
						String ptitle = slValue[2];
						
						String purl = String.format("http://forum.example/index.php/Admin/AppWeb/shownews/pid/%s.html", pid);
						NotificationHelper nHelper = NotificationHelper.getInstance();
						nHelper.SendNewNotification(purl, ptitle);
					}
										
				}
				break;
			case 10002:
				// 收到ClientID后绑定别名
				boolean v = PushManager.getInstance().bindAlias(context, gApp.GetAppConfig().getSysID());
				if(v){
					CommFunClass.LogE("true");
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// This catch also covers a null extras bundle, so a malformed broadcast is logged and
			// dropped.
			CommFunClass.LogE("ddd" + e.getMessage());
		}
	}
}
