/*
 * Entry screen offering QQ, WeChat or phone login, plus registration. A third-party button obtains
 * a ShareSDK Platform; when it is valid and holds a user ID, a worker thread sends that ID to the
 * server, and the reply reaches QQloginhandler or Wxloginhandler. A known ID is saved as an
 * 11-field login record, announced with the loginIM broadcast and followed by MainActivity. An
 * unknown one goes to ReginfoOtherActivity with the platform's profile. A receiver registered in
 * onCreate and removed in onDestroy repeats the same lookup when an Otherlogin broadcast arrives.
 */
package ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.ShareUtil;

import cn.sharesdk.framework.Platform;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆引导页面
 *
 */

public class LoginGuideActivity extends BaseActivity {
	TextView	tvClose; //关闭窗口
	TextView tvQQLogin; //qq登录
	TextView tvWeixinLogin; //微信登录
	TextView tvMobileLogin; //手机登录
    TextView tvReguser; //注册快速登录
	
	/**
	 * Listens for the Otherlogin action; registered in onCreate and unregistered in onDestroy.
	 */
	loginReceiver lgReceiver; //登录广播
	/**
	 * One handler per platform, so each reply is matched with its own registration type, QQ or WX.
	 */
	HttpHandler QQloginhandler = null;
	HttpHandler Wxloginhandler = null;

    /**
     * Filled by a button click or by the receiver, and read later by the handlers when they build
     * the registration intent, so they must still hold the looked-up user when the reply arrives.
     */
    String userId,userName,userIcon; //三方登录信息
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginguide);
        
		lgReceiver = new loginReceiver();
        IntentFilter filter = new IntentFilter();
        // Broadcasts with this action rerun the platform lookup in loginReceiver.
        filter.addAction("android.intent.action.Otherlogin");
        registerReceiver(lgReceiver, filter);
        
        GlobalApp gApp = GlobalApp.getGlobalApp();
		
		tvClose = (TextView) findViewById(R.id.tvClose);
		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the guide exits the whole app through BaseApplication.
				BaseApplication.getInstance().exitApp(LoginGuideActivity.this);
			}
		});
		
		tvQQLogin = (TextView) findViewById(R.id.tvQQLogin);
		tvQQLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the platform is valid and stores a user ID, the server lookup starts at once.
				// Otherwise showUser(null) is called on the platform and this click makes no
				// server request.
				Platform plat = ShareUtil.loginQQ(LoginGuideActivity.this);
				if(plat.isValid())
				{
					userId = plat.getDb().getUserId();
					userName = plat.getDb().getUserName();
					userIcon = plat.getDb().getUserIcon();
					if(userId != null && !"".equals(userId))
					{
						getQQAppLogin(userId);
					}
					else
					{
						plat.showUser(null);
					}
				}
				else
				{
					plat.showUser(null);
				}
			}
		});

        tvWeixinLogin = (TextView) findViewById(R.id.tvWeixinLogin);
        tvWeixinLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same flow as the QQ button, but through loginWx and getWxAppLogin.
				Platform plat = ShareUtil.loginWx(LoginGuideActivity.this);
				if(plat.isValid())
				{
					userId = plat.getDb().getUserId();
					userName = plat.getDb().getUserName();
					userIcon = plat.getDb().getUserIcon();
					if(userId != null && !"".equals(userId))
					{
						getWxAppLogin(userId);
					}
					else
					{
						plat.showUser(null);
					}
				}
				else
				{
					plat.showUser(null);
				}
			}
        });

        tvMobileLogin = (TextView) findViewById(R.id.tvMobileLogin);
        tvMobileLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the phone-number screen and finishes the guide.
                Intent intent = new Intent(LoginGuideActivity.this, LoginActivity.class);
                startActivity(intent);
                LoginGuideActivity.this.finish();
			}
        });

     // 注册
        tvReguser = (TextView) findViewById(R.id.tvReguser);
        tvReguser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Registration opens on top of the guide without finishing it.
                Intent intent = new Intent(LoginGuideActivity.this,ReguserActivity.class);
                startActivity(intent);
            }
        });

        // obj is the server reply for a QQ ID, or the noLogin placeholder left by the worker.
        QQloginhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj,int returnCode) {
				// noLogin or empty means no account was found for this ID, so registration opens
				// with type QQ and the stored profile. The worker also leaves noLogin when
				// offline, on a non-200 status or on an exception, so those outcomes land here too
				// whenever this callback receives them.
				if (obj.toString().equals("noLogin") || obj.toString().equals(""))
				{
                    Intent intent = new Intent(LoginGuideActivity.this, ReginfoOtherActivity.class);// 新建一个跳转意图
                    intent.putExtra("pRegType", "QQ");
                    intent.putExtra("pUserId", userId);
                    intent.putExtra("pUserName", userName);
                    intent.putExtra("pUserIcon", userIcon);
                    startActivity(intent);// 执行跳转
				}
				else
				{
					// The split is limited to 11 parts. Any other count is ignored without a
					// message, leaving the guide as it is.
					String[] slValue = obj.toString().split("#", 11);
					if (slValue.length == 11)
					{
						// An empty string takes the place of the phone number LoginActivity
						// passes; no phone number is known on this path.
						gApp.SaveLoginInfo(slValue,"");
                        // 发出登录广播
                        Intent intentIM = new Intent("android.intent.action.loginIM");
                        LoginGuideActivity.this.sendBroadcast(intentIM);
						
						CommFunClass.showShortToast(LoginGuideActivity.this, getString(R.string.str_login_success));
						// Unlike LoginActivity there is no member-type check: IM registration
						// depends only on IM state 0, and this branch always goes to MainActivity.
						if(gApp.GetAppConfig().getIMState().equals("0"))
                            setIMRegUser();
                        Intent intent = new Intent();
                        intent.setClass(LoginGuideActivity.this, MainActivity.class);
                        startActivity(intent);
						finish();
					}
				}
			}
			// Empty, so a failed request leaves the guide unchanged with no message.
			@Override
			public void mHandlerFair(boolean ifHideProgress)
			{
				
			}
		});

        // Mirror of QQloginhandler for WeChat replies; the registration intent carries type WX.
        Wxloginhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj,int returnCode) {
                if (obj.toString().equals("noLogin") || obj.toString().equals(""))
                {
                    Intent intent = new Intent(LoginGuideActivity.this, ReginfoOtherActivity.class);// 新建一个跳转意图
                    intent.putExtra("pRegType", "WX");
                    intent.putExtra("pUserId", userId);
                    intent.putExtra("pUserName", userName);
                    intent.putExtra("pUserIcon", userIcon);
                    startActivity(intent);// 执行跳转
                }
                else
                {
                    String[] slValue = obj.toString().split("#", 11);
                    if (slValue.length == 11)
                    {
                        gApp.SaveLoginInfo(slValue,"");
                        // 发出登录广播
                        Intent intentIM = new Intent("android.intent.action.loginIM");
                        LoginGuideActivity.this.sendBroadcast(intentIM);

                        CommFunClass.showShortToast(LoginGuideActivity.this, getString(R.string.str_login_success));
                        if(gApp.GetAppConfig().getIMState().equals("0"))
                            setIMRegUser();
                        Intent intent = new Intent();
                        intent.setClass(LoginGuideActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress)
            {

            }
        });

	}
	
	 /**
	  * Returns true for every key without calling super, so no key-up event, back included,
	  * reaches the default Activity handling.
	  */
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
	 }

	/**
	 * Posts one Message to QQloginhandler per call, with the same codes as LoginActivity's login:
	 * 1 for a 200 reply, -1 offline, -4 for another status, -3 on an exception.
	 */
	public void getQQAppLogin (final String pId){
		new Thread() {
			public void run() {
				int iReturnCode = -1;
				String getHttpObj = "noLogin";
				try {
					if (NetworkUtils.getCacheNetState())
					{
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						// The platform user ID goes into the URL under QQID without URL encoding.
						mapPost.put("QQID", pId);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+ "/QQAppLogin/" + CommFunClass.getHttpRequestXML(mapPost);
						// 2.创建URL对象
						URL url = new URL(urlstr);
						// 3.打开URL对象,获取HttpURLConnection对象
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						// 4.通过HttpURLConnection设置请求方式、超时
						conn.setRequestMethod("POST");
						// 读取超时
						conn.setReadTimeout(5000);
						// 6.判断请求码 是否成功 获取 字符串
						int code = conn.getResponseCode();
						// Only status 200 yields a body. The read timeout is 5000 ms, and no
						// connect timeout is set.
						if (code == 200)
						{
							// 获取服务器返回的结果 数据流
							InputStream inputStream = conn.getInputStream();
							// 对流做操作
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						}
						else
						{
							iReturnCode = -4;
						}
					}
					else
					{
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = QQloginhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				QQloginhandler.sendMessage(httpMessage);
			}
		}.start();
	}

    /**
     * Same request shape as getQQAppLogin, but sent to /WXAppLogin/ with the ID under WexinID;
     * replies go to Wxloginhandler.
     */
    public void getWxAppLogin (final String pId){
        new Thread() {
            public void run() {
                int iReturnCode = -1;
                String getHttpObj = "noLogin";
                try {
                    if (NetworkUtils.getCacheNetState())
                    {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("WexinID", pId);
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()+ "/WXAppLogin/" + CommFunClass.getHttpRequestXML(mapPost);
                        // 2.创建URL对象
                        URL url = new URL(urlstr);
                        // 3.打开URL对象,获取HttpURLConnection对象
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // 4.通过HttpURLConnection设置请求方式、超时
                        conn.setRequestMethod("POST");
                        // 读取超时
                        conn.setReadTimeout(5000);
                        // 6.判断请求码 是否成功 获取 字符串
                        int code = conn.getResponseCode();
                        if (code == 200)
                        {
                            // 获取服务器返回的结果 数据流
                            InputStream inputStream = conn.getInputStream();
                            // 对流做操作
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                            getHttpObj = inputStr;
                        }
                        else
                        {
                            iReturnCode = -4;
                        }
                    }
                    else
                    {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = Wxloginhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                Wxloginhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * IM增加用户的方法
     */
    private void setIMRegUser() {
        // Same fire-and-forget IM registration as in LoginActivity: the status is read, then the
        // connection is closed; the reply is ignored and errors only reach the log.
        new Thread() {
            public void run() {
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", gApp.GetAppConfig().getSysID());
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "/IMRegUser/"
                                + CommFunClass
                                .getHttpRequestXML(mapPost);
                        // 2.创建URL对象
                        URL url = new URL(urlstr);
                        // 3.打开URL对象,获取HttpURLConnection对象
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        // 4.通过HttpURLConnection设置请求方式、超时
                        conn.setRequestMethod("POST");
                        // 读取超时
                        conn.setReadTimeout(5000);
                        try {
                            conn.getResponseCode();
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

   @Override
   protected void onDestroy() {
       super.onDestroy();
       // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
       // after the activity is destroyed.
       unregisterReceiver(lgReceiver);
   }

   /**
    * Inner class, so it can reach the activity's fields and request methods. loginType QQ takes
    * the QQ path and any other value the WeChat path. equals is called on the extra, so senders
    * must include loginType.
    */
   class loginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("loginType").equals("QQ"))
            {
                Platform plat = ShareUtil.loginQQ(LoginGuideActivity.this);
                // Unlike the buttons, an invalid platform or missing user ID does nothing here:
                // there is no showUser call.
                if(plat.isValid()) {
                    userId = plat.getDb().getUserId();
                    userName = plat.getDb().getUserName();
                    userIcon = plat.getDb().getUserIcon();
                    if (userId != null && !"".equals(userId)) {
                        getQQAppLogin(userId);
                    }

                }
            }
            else
            {
                Platform plat = ShareUtil.loginWx(LoginGuideActivity.this);
                if(plat.isValid()) {
                    userId = plat.getDb().getUserId();
                    userName = plat.getDb().getUserName();
                    userIcon = plat.getDb().getUserIcon();
                    if (userId != null && !"".equals(userId)) {
                        getWxAppLogin(userId);
                    }
                }
            }
        }
    }

}
