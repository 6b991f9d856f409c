/*
 * Runs the main screen: a four-tab bottom bar driven by radio buttons, a startup chain of guide,
 * welcome, data-loading and login screens, and a delayed background device report. onCreate starts
 * the chain with startActivityForResult, and onActivityResult moves it on one step per returned
 * request code. The "myself" and "detection" tab icons are swapped by initForumState and
 * initForumInstall, which rely on the radio-button fields that initTabButton assigns. firstTime is
 * shared between back-key presses to require a double press before exiting.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.zaldevel.baseclass.BaseFragmentActivity;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.NotificationHelper;
import com.zaldevel.jzplatform.R;

import data.database.CitysDBUtil;
import data.database.ClassDBUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import ui.app.InitDateActivity;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Set in onCreate so other screens can reach the most recently created main activity through
	 * getMainActivity.
	 */
	private static MainActivity mInstance = null;
	private TabHost tabHost;
	private RadioButton rbTabHome;
	private RadioButton rbTabYellowpage;
	private RadioButton rbTabDetection;
	private RadioButton rbTabMyself;

	/**
	 * Time of the last back press that only showed the exit toast; 0 means none yet.
	 */
	long firstTime = 0;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		mInstance = this;
		// 是否第一次打开程序
		if (GlobalApp.getGlobalApp().GetAppConfig() != null
				&& GlobalApp.getGlobalApp().GetAppConfig().getOpenGuide()) {
			// The open-guide flag sends the user to the welcome screen; otherwise, or when no
			// config is loaded, the guide screen runs first and its result later leads on to the
			// welcome screen.
			Intent intent = new Intent(this, WelcomeActivity.class);
			this.startActivityForResult(intent, GlobalConstants.WELCOME_RESULT);
		} else {
			Intent intent = new Intent(this, GuideActivity.class);
			this.startActivityForResult(intent, GlobalConstants.GUIDE_RESULT);
		}
		// The tabs must exist before initTabButton wires buttons to their tags, and initForumState
		// needs rbTabMyself from initTabButton, so these three calls keep this order.
		initTabHost();
		initTabButton();
		initForumState();
		// 是否第一次使用程序
		initUserStat();
	}

	public static MainActivity getMainActivity() {
		return mInstance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so both icons reflect changes made while another screen was in
		// front, such as installing the package that initForumInstall checks for.
		initForumState();
		initForumInstall();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// A second back press within 2000 ms exits: a press at 10000 ms sets firstTime, and
			// one at 11500 ms gives 1500, so finish is called; a press at 12500 ms instead gives
			// 2500, which shows the toast again and consumes the key.
			if (secondTime - firstTime > 2000) {
				CommFunClass.showShortToast(this, "再按一次退出程序");
				firstTime = secondTime;
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void initTabHost() {
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = (TabHost) findViewById(android.R.id.tabhost); // The activity
																// TabHost

		tabHost.setup();
		// These tag strings are the keys that the radio-button listeners in initTabButton pass to
		// setCurrentTabByTag, so renaming one means changing both places.
		tabHost.addTab(tabHost
				.newTabSpec("home")
				.setIndicator(res.getText(R.string.str_bottom_home_title),
						res.getDrawable(R.drawable.bottom_menu_home))
				.setContent(R.id.TabHome));

		tabHost.addTab(tabHost
				.newTabSpec("yellowpage")
				.setIndicator(
						res.getText(R.string.str_bottom_dynamic_title),
						res.getDrawable(R.drawable.bottom_menu_yellowpage))
				.setContent(R.id.TabYellowpage));

		tabHost.addTab(tabHost
				.newTabSpec("detection")
				.setIndicator(
						res.getText(R.string.str_bottom_detection_title),
						res.getDrawable(R.drawable.bottom_menu_detection))
				.setContent(R.id.TabDetection));

		tabHost.addTab(tabHost
				.newTabSpec("myself")
				.setIndicator(res.getText(R.string.str_bottom_myself_title),
						res.getDrawable(R.drawable.bottom_menu_myself))
				.setContent(R.id.TabMyself));

		tabHost.setCurrentTabByTag("home");
	}

	// 底部选项显示
	public void initTabButton() {

		rbTabHome = (RadioButton) findViewById(R.id.rbTabHome);
		// Every listener sets all four checked states by hand so exactly one button shows as
		// selected; the other button fields are read only at click time, after this method has
		// assigned all of them.
		rbTabHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("home");
				rbTabHome.setChecked(true);
				rbTabYellowpage.setChecked(false);
				rbTabDetection.setChecked(false);
				rbTabMyself.setChecked(false);
			}
		});

		rbTabYellowpage = (RadioButton) findViewById(R.id.rbTabYellowpage);
		rbTabYellowpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("yellowpage");
				rbTabHome.setChecked(false);
				rbTabYellowpage.setChecked(true);
				rbTabDetection.setChecked(false);
				rbTabMyself.setChecked(false);
			}
		});

		rbTabDetection = (RadioButton) findViewById(R.id.rbTabDetection);
		rbTabDetection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("detection");
				rbTabHome.setChecked(false);
				rbTabYellowpage.setChecked(false);
				rbTabDetection.setChecked(true);
				rbTabMyself.setChecked(false);
			}
		});

		rbTabMyself = (RadioButton) findViewById(R.id.rbTabMyself);
		rbTabMyself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("myself");
				rbTabHome.setChecked(false);
				rbTabYellowpage.setChecked(false);
				rbTabDetection.setChecked(false);
				rbTabMyself.setChecked(true);
				// Opening this tab also refreshes its icon from the current message flag.
				initForumState();
			}
		});

	}

	// 判断是否第一次使用本应用
	private void initUserStat() {
		Handler handler = new Handler();
		// The Handler is created on the calling thread, so the runnable fires there after 2 s and
		// then hands the network work to its own thread.
		handler.postDelayed(updateUserStat, 2000);// 发送“更新”消息
		// Until the stats flag is set, each launch posts a notification that opens this page in
		// OpenWeburlActivity.
		if (!GlobalApp.getGlobalApp().GetAppConfig().getUserstatInfo()) {
			String url = String
					.format(
							"http://portal.example/index.php/Admin/AppWeb/appstatement/pid/%s.html",
							"3");
			NotificationHelper.getInstance().SendPushHelp("功能介绍", url,
					OpenWeburlActivity.class);
		}
	}

	Runnable updateUserStat = new Runnable() {
		public void run() {
			// 发送用户信息
			getPostUserStat();
		}
	};

	private void getPostUserStat() {
		// Runs off the main thread because the HTTP request blocks; any failure is printed and
		// dropped, leaving the flag unset so the next launch tries again.
		new Thread() {
			public void run() {
				try {
					// 查询手机当前网络状态 -----------------------
					if (NetworkUtils.getCacheNetState()) {
						Display display = getWindowManager()
								.getDefaultDisplay();
						DisplayMetrics displayMetrics = new DisplayMetrics();
						display.getMetrics(displayMetrics);

						CommFunClass.PhoneInfo pInfo = GlobalApp.phoneinfo;
						GlobalApp gApp = GlobalApp.getGlobalApp();
						// 获取服务器地址
						java.net.HttpURLConnection conn;
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateApp", "JzPlatform");
						mapPost.put("DeviceId", pInfo.DeviceId);
						mapPost.put("IMEI", pInfo.IMEI);
						mapPost.put("IMSI", pInfo.IMSI);
						mapPost.put("MAC", pInfo.MAC);
						mapPost.put("SDK", pInfo.SDK);
						mapPost.put("Model", pInfo.Model);
						mapPost.put("Release", pInfo.Release);
						mapPost.put("Phone", "");
						// Screen density and size travel URL-encoded in one Remark field, together
						// with the device identifiers from GlobalApp.phoneinfo.
						mapPost.put("Remark", URLEncoder.encode("密度:"
								+ displayMetrics.density + " 宽度:"
								+ displayMetrics.widthPixels + " 高度:"
								+ displayMetrics.heightPixels, "utf-8"));

						StringBuilder urlsb = new StringBuilder(String.valueOf(gApp
								.GetAppConfig().getGetMainUrl()));
						// The fields are appended to the path after "/UserStat/" through
						// getHttpRequestXML rather than sent as a request body.
						urlsb.append("/UserStat/").append(
								CommFunClass.getHttpRequestXML(mapPost));
						String urlstr = urlsb.toString();
						URL url = new URL(urlstr);
						conn = (HttpURLConnection) url.openConnection();
						try {
							conn.setRequestMethod("POST");
							conn.setReadTimeout(1000);

							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								// Only a body of exactly "true" marks the report as done; any
								// other body or a non-200 status leaves the flag as it was.
								if (CommFunClass.getUTF8String(inputStream).equals(
										"true")) {
									gApp.SaveIfUserstatInfo(true);
								}
							}
						} finally {
							// Runs whether or not reading the response throws, so the connection
							// is released before the outer catch logs the error.
							conn.disconnect();
						}
					}// 查询手机当前网络状态 -----------------------
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 初始化我的圈内容
	 */
	public void initForumState() {
		GlobalApp gApp = GlobalApp.getGlobalApp();
		try {
			if (gApp.getMessage()) {
				// setCompoundDrawables draws with the drawable's current bounds, so each icon is
				// sized to its minimum width and height first; without this the icon would have
				// empty bounds.
				Drawable drawableMyself = getResources().getDrawable(
						R.drawable.bottom_menu_myself_new);
				drawableMyself.setBounds(0, 0,
						drawableMyself.getMinimumWidth(),
						drawableMyself.getMinimumHeight());
				rbTabMyself.setCompoundDrawables(null, drawableMyself, null,
						null);
			} else {
				Drawable drawableMyself = getResources().getDrawable(
						R.drawable.bottom_menu_myself);
				drawableMyself.setBounds(0, 0,
						drawableMyself.getMinimumWidth(),
						drawableMyself.getMinimumHeight());
				rbTabMyself.setCompoundDrawables(null, drawableMyself, null,
						null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * An installed package gives the plain detection icon; a missing one gives the "new" variant.
	 */
	public void initForumInstall() {
		// 查询是否安装了论坛插件
		if (ForumHelper.isAppInstalled(this, "com.zaldevel.forum")) {
			Drawable drawableMyself = getResources().getDrawable(
					R.drawable.bottom_menu_detection);
			drawableMyself.setBounds(0, 0, drawableMyself.getMinimumWidth(),
					drawableMyself.getMinimumHeight());
			rbTabDetection.setCompoundDrawables(null, drawableMyself, null,
					null);
		} else {
			Drawable drawableMyself = getResources().getDrawable(
					R.drawable.bottom_menu_detection_new);
			drawableMyself.setBounds(0, 0, drawableMyself.getMinimumWidth(),
					drawableMyself.getMinimumHeight());
			rbTabDetection.setCompoundDrawables(null, drawableMyself, null,
					null);
		}
	}

	// 加载登陆
	public void OpenLogin() {
		// Opens the login guide only when there is no stored SysID; otherwise it does nothing.
		if (!ifLogin()) {
			Intent intent = new Intent();
			intent.setClass(this, LoginGuideActivity.class);
			this.startActivity(intent);
		}
	}

	/**
	 * 判断登录状态
	 */
	private boolean ifLogin() {
		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		return !CommFunClass.IsEmpty(appcon.getSysID());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// Results carrying data are routed by the class name of the intent's component to
				// the matching tab fragment, with the request code replaced by the one that
				// fragment expects.
				if (data.getComponent().getClassName().equals(
						"ui.app.CityActivity")) {
					((HomeFragment) getSupportFragmentManager()
							.findFragmentById(R.id.TabHome)).onActivityResult(
							GlobalConstants.PICK_CITY, resultCode, data);
				}
				if (data.getComponent().getClassName().equals(
						"ui.app.InputFormActivity")) {
					((YellowpageFragment) getSupportFragmentManager()
							.findFragmentById(R.id.TabYellowpage))
							.onActivityResult(GlobalConstants.INPUT_PL, resultCode, data);
				}
			} else {
				// Results without data move the startup chain on: guide leads to welcome, welcome
				// leads to data loading when either database is missing or to login otherwise, and
				// data loading leads to login.
				switch (requestCode) {
				case GlobalConstants.GUIDE_RESULT:
					Intent intent = new Intent(this, WelcomeActivity.class);
					this.startActivityForResult(intent, GlobalConstants.WELCOME_RESULT);
					break;
				case GlobalConstants.WELCOME_RESULT:
					// 判断是否加载了数据库
					if (!CitysDBUtil.getInstance(this).isExists() || !ClassDBUtil.getInstance(this).isExists()) {
						Intent inIntent = new Intent(this,
								InitDateActivity.class);
						this.startActivityForResult(inIntent, GlobalConstants.INITDATA_RESULT);
					} else {
						OpenLogin();
					}
					break;
				case GlobalConstants.INITDATA_RESULT:// 加载基础数据信息
					OpenLogin();
					break;
				}
			}
		}
	}
}
