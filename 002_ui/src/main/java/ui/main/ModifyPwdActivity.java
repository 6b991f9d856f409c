/*
 * Lets the user set a new password for the mobile number passed in the "pMobile" extra: both
 * entries are checked on the UI thread, then a background thread sends the request and reports
 * back through postreguserhandler. The message's what carries a status (1 for a 200 response, -1
 * with no network, -3 on an exception, -4 otherwise) and obj carries the response body, or null
 * when none was read. On success the screen closes and the login guide opens.
 */
package ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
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

public class ModifyPwdActivity extends BaseActivity {

	TextView tvBack;
	Button btnReg;
	EditText edtLoginpsw;
	EditText edtLoginpswOK;

	String mobile;
	String password;
	String passwordOK;

	/**
	 * Created in onCreate, before the button can start postModifyPassword, so the worker thread
	 * always finds it assigned.
	 */
	HttpHandler postreguserhandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.modifypwd);

		mobile = getIntent().getStringExtra("pMobile");

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnReg = (Button) findViewById(R.id.btnReg);
		edtLoginpsw = (EditText) findViewById(R.id.edtLoginpsw);
		edtLoginpswOK = (EditText) findViewById(R.id.edtLoginpswOK);

		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取输入的密码
				password = edtLoginpsw.getText().toString();
				passwordOK = edtLoginpswOK.getText().toString();
				// Checks run in order, so only the first problem is shown: "abc" entered twice
				// passes, while "abc" and "abd" get past both empty checks and stop at the
				// mismatch toast.
				if (password == null || "".equals(password)) {
					CommFunClass.showShortToast(ModifyPwdActivity.this,
							"登录密码不能为空");
				} else if (passwordOK == null || "".equals(passwordOK)) {
					CommFunClass.showShortToast(ModifyPwdActivity.this,
							"重复密码不能为空");
				} else if (!password.equals(passwordOK)) {
					CommFunClass.showShortToast(ModifyPwdActivity.this,
							"两次输入密码不一致");
				} else {
					postModifyPassword();
				}
			}
		});

		postreguserhandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int ReturnCode) {
				// Only the exact body "false" counts as failure; any other text is treated as
				// success.
				if (obj.toString().equals("false")) {
					CommFunClass.showShortToast(ModifyPwdActivity.this,
							"修改密码失败");
				} else {
					CommFunClass.showShortToast(ModifyPwdActivity.this,
							"密码修改成功");
					// 跳转到登录页
					finish();
					Intent intent = new Intent(ModifyPwdActivity.this,
							LoginGuideActivity.class);
					startActivity(intent);
				}
				// Runs on both branches, so the progress dialog opened by postModifyPassword is
				// closed even after finish.
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// The handler decides whether the dialog should close on a failed request; when
				// ifHideProgress is false it stays open.
				if (ifHideProgress) {
					hiddenProgress();
				}
			}

		});
	}

	private void postModifyPassword() {
		// 进度窗口显示
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			@Override
			public void run() {
				// 访问返回代码
				int iReturnCode = -4;
				// 系统返回信息
				String inputStr = null;

				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						// 获取服务器地址
						java.net.HttpURLConnection conn;
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("Mobile", mobile);
						// Only the password is URL-encoded, because it becomes part of the request
						// path through getHttpRequestXML.
						mapPost.put("Password", java.net.URLEncoder.encode(password, "utf-8"));

						StringBuilder urlsb = new StringBuilder(String.valueOf(gApp
								.GetAppConfig().getGetMainUrl()));
						urlsb.append("/ModifyPassword/").append(
								CommFunClass.getHttpRequestXML(mapPost));
						String urlstr = urlsb.toString();
						URL url = new URL(urlstr);
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);

						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 网络处理异常
					iReturnCode = -3;
				}
				// The result is always posted, whatever the outcome, so the handler receives one
				// message per request.
				Message httpMessage = postreguserhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				postreguserhandler.sendMessage(httpMessage);
			}
		}.start();
	}
}
