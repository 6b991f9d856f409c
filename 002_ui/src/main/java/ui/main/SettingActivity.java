/*
 * Builds the settings screen, which offers logout, cache clearing, a version check, and links to
 * the statement, password change, feedback, store rating and about pages. A version check runs
 * getAppNewVer on a worker thread, which sends a status code and the response text to
 * settinghandler. Its success callback compares the server version with the installed one and
 * rebinds the version row's click listener. Cache clearing also runs on a worker thread; when it
 * finishes, the plain handler toasts completion and hides the progress shown before the thread
 * started. Login state comes from the SysID in the global app config, where an empty string means
 * nobody is logged in.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.pluginclass.UpdateService;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity {

	TextView tvBack;
	Button btnLogout;
	ImageView ivNew;
	TextView tvAppVerName;
	/**
	 * Installed version name, also shown on screen; the success callback checks the server's
	 * version string against it for exact equality.
	 */
	String getBeginVer;
	/**
	 * Created at the end of onCreate; getAppNewVer's worker thread sends its result message here,
	 * and that check only starts from a click, after onCreate has returned.
	 */
	HttpHandler settinghandler = null;

	LinearLayout setting_newver_Layout;
	LinearLayout setting_clear_Layout;
	LinearLayout setting_intro_Layout;
	LinearLayout setting_modpwd_Layout;
	LinearLayout setting_feedback_Layout;
	LinearLayout setting_pingjia_Layout;
	LinearLayout setting_about_Layout;
	
	Handler handler = null;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		final GlobalApp gApp = GlobalApp.getGlobalApp();
		
		// Created on the UI thread, so messages from the cache-clearing thread are handled there;
		// every message, whatever its what value, shows the completion toast and hides the
		// progress.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(SettingActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
				hiddenProgress();
			}

		};
		
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Login info is cleared before the logout broadcast and before OpenLogin checks
				// SysID, so the login guide opens only if SysID is empty by that point.
				gApp.ClearLoginInfo();

				// 退出后执行的操作
				Intent intentIM = new Intent("android.intent.action.logoutIM");
				SettingActivity.this.sendBroadcast(intentIM);

				OpenLogin();
				 finish();

			}
		});

		ivNew = (ImageView) findViewById(R.id.ivNew);
		tvAppVerName = (TextView) findViewById(R.id.tvAppVerName);
		getBeginVer = CommFunClass.getAppVerName(this, "com.zaldevel.jzplatform");
		tvAppVerName.setText(getBeginVer);

		setting_newver_Layout = (LinearLayout) findViewById(R.id.setting_newver_Layout);
		setting_newver_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getAppNewVer();
			}
		});

		setting_clear_Layout = (LinearLayout) findViewById(R.id.setting_clear_Layout);
		setting_clear_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				new AlertDialog.Builder(SettingActivity.this)
						.setTitle("提示")
						.setMessage("是否确认清理缓存数据？")
						.setPositiveButton("是的",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
										showProgress("正在清理...");
										
										new Thread() {
											public void run() {
												
												// Only direct children of the shared SD card
												// directory are removed, and an entry named data is
												// kept.
												File dZaldevelDIR = new File(
														BaseApplication.SDcardCommDir);
												// 目录不存在时 listFiles() 返回 null
												File[] files = dZaldevelDIR.listFiles();
												if (files != null) {
													for (int i = 0; i < files.length; i++) {
														File file = files[i];
														if (file != null
																&& !"data"
																		.equals(file
																				.getName()))
															CommFunClass
																	.deleteDir(file);
													}
												}
												
												// Completion is signalled even when the listing was
												// null, so the progress is hidden in that case too.
												handler.sendEmptyMessage(0);
												
											}
										}.start();
										
									}
								}).setNegativeButton("不", null).show();

			}
		});

		setting_intro_Layout = (LinearLayout) findViewById(R.id.setting_intro_Layout);
		setting_intro_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				String url = String.format(
						"http://appweb.example/index.php/Admin/AppWeb/appstatement/pid/%s.html","3");
				Intent intent = new Intent(SettingActivity.this, OpenWeburlActivity.class);
				intent.putExtra("pushurl", url);
				startActivity(intent);
				
			}
		});

		setting_modpwd_Layout = (LinearLayout) findViewById(R.id.setting_modpwd_Layout);
		setting_modpwd_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(SettingActivity.this,
						ForgetPwdActivity.class);
				intent.putExtra("openType", "修改密码");
				startActivity(intent);

			}
		});

		setting_feedback_Layout = (LinearLayout) findViewById(R.id.setting_feedback_Layout);
		setting_feedback_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(SettingActivity.this,
						FeedbackActivity.class);
				startActivity(intent);

			}
		});

		setting_pingjia_Layout = (LinearLayout) findViewById(R.id.setting_pingjia_Layout);
		setting_pingjia_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Uri uri = Uri.parse("market://details?id="
						+ getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW,
						uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});

		setting_about_Layout = (LinearLayout) findViewById(R.id.setting_about_Layout);
		setting_about_Layout.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(SettingActivity.this,
						AboutActivity.class);
				startActivity(intent);

			}
		});

		// An empty SysID means no logged-in user, so the logout button is hidden.
		if (gApp.GetAppConfig().getSysID().equals("")) {
			btnLogout.setVisibility(View.GONE);
		} else {
			btnLogout.setVisibility(View.VISIBLE);
		}

		// 定义Handler
		settinghandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				// The response is split on #; for example a body of 2.0#U gives 2.0 for the
				// version comparison and U as the download URL used when the versions differ.
				String[] slValue = obj.toString().split("#");
				if (slValue[0].toString().equals(getBeginVer)) {
					ivNew.setVisibility(View.GONE);
					// Replacing the listener means later taps on the version row show the
					// up-to-date toast instead of running another network check.
					setting_newver_Layout
							.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									CommFunClass.showShortToast(
											SettingActivity.this,
											getString(com.zaldevel.commutils.R.string.ver_newappver));
								}
							});
				} else {
					ivNew.setVisibility(View.VISIBLE);
					// The download URL is kept in the view tag, and the new listener reads it back
					// from the clicked view.
					setting_newver_Layout.setTag(slValue[1]);
					setting_newver_Layout.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {

							Intent updateIntent = new Intent(
									SettingActivity.this, UpdateService.class);
							updateIntent.putExtra("AppName", getResources()
									.getString(com.zaldevel.locsdk.R.string.app_name));
							updateIntent.putExtra("DownUrl", v.getTag()
									.toString());
							// The download ID matches the AppID sent in the version request.
							updateIntent.putExtra("DownID", "200001");
							startService(updateIntent);

						}
					});
				}
				
				hiddenProgress();

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// The flag decides whether the progress started in getAppNewVer is hidden on
				// failure.
				if (ifHideProgress) 
					hiddenProgress();
			}

		});

	}

	// !-------------------------其他方法--------------------------
	/**
	 * 根据是否存在登录用户信息，判断是否打开登录页面
	 */
	public void OpenLogin() {

		// Opens the login guide only when ifLogin finds no SysID; otherwise nothing happens.
		if (!ifLogin()) {
			// 打开Login
			Intent intent = new Intent();
			intent.setClass(this, LoginGuideActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * 根据配置中的SysID，判断是否存在登录用户信息
	 * 
	 * @return：true-存在；false-不存在
	 */
	private boolean ifLogin() {

		// Starts as logged in; only a SysID that is exactly the empty string turns it false.
		boolean blret = true;

		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		// 未登录
		if (appcon.getSysID().equals("")) {
			blret = false;
		}

		return blret;

	}
	
	/**
	 * 获取最新新版本
	 */
	private void getAppNewVer() {

		// Progress is shown on the UI thread before the worker starts, and settinghandler's
		// callbacks hide it.
		showProgress(getString(R.string.Network_postpgstring));

		// 判断网络连接
		new Thread() {
			public void run() {

				int iReturnCode;
				String inputStr = null;

				try {

					// Codes sent to settinghandler are 1 with the body on HTTP 200, -4 on any
					// other status, -1 when the cached network state is offline, and -3 on an
					// exception; inputStr stays null except in the first case.
					if (NetworkUtils.getCacheNetState()) {

						GlobalApp gApp = GlobalApp.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("AppID", "200001");

						// Parameters go into the URL path through getHttpRequestXML rather than
						// into a request body, even though the method is POST.
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "/GetAppVer/"
								+ CommFunClass.getHttpRequestXML(mapPost);

						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						// 设置请求方式为POST
						conn.setRequestMethod("POST");
						// Only the read timeout is set here.
						conn.setReadTimeout(5 * 1000);

						if (conn.getResponseCode() == 200) {
							// 获取数据
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);

							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}

					} else {
						iReturnCode = -1;
					}
				}// try
				catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}

				// A message is sent in every outcome, with the code in what and the body or null
				// in obj.
				Message httpMessage = settinghandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				settinghandler.sendMessage(httpMessage);

			}// run()
		}.start();

	}
}
