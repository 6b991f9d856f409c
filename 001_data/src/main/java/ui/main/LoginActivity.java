/*
 * Signs the user in by sending the typed account and password to the forum server on a background
 * thread and handling the reply through an HttpHandler. A click validates the fields and starts
 * getAppLogin, which swaps the form for a progress layout. The worker posts a message whose what
 * field holds a status code and whose obj holds the response body. The handler callback either
 * stores the six-field login reply and closes the screen, or restores the form.
 */
package ui.main;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {

	EditText edtLoginID, edtLoginPwd;
	Button btnlogin;
	HttpHandler loginhandler = null;
	LinearLayout layout_process, layout_form;
	TextView tvBack, tvReguser, tvForgetPwd;
	/**
	 * Set on the UI thread before the worker starts, and read by that worker when it builds the
	 * request.
	 */
	String mobile, psw; // 手机号、密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		layout_process = (LinearLayout) findViewById(R.id.layout_process);
		layout_form = (LinearLayout) findViewById(R.id.layout_form);
		edtLoginID = (EditText) findViewById(R.id.edtLoginID);
		edtLoginPwd = (EditText) findViewById(R.id.edtLoginPsw);

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvReguser = (TextView) findViewById(R.id.tvReguser);
		tvReguser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		btnlogin = (Button) findViewById(R.id.btnLogin);
		btnlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobile = edtLoginID.getText().toString();
				psw = edtLoginPwd.getText().toString();
				if (mobile == null || "".equals(mobile)) {
					CommFunClass.showShortToast(LoginActivity.this, "账号" + getString(R.string.str_login_noisempty));
					return;
				}
				if (psw == null || "".equals(psw)) {
					CommFunClass.showShortToast(LoginActivity.this, "密码" + getString(R.string.str_login_noisempty));
					return;
				}
				getAppLogin();
			}
		});

		loginhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// "noLogin" is the worker's default body, so it is what arrives when no response
				// text was read; it and an empty reply both count as a failed login.
				if (obj.toString().equals("noLogin") || obj.toString().equals("")) {
					CommFunClass.showShortToast(LoginActivity.this, getString(R.string.str_login_error));
					layout_process.setVisibility(View.GONE);
					layout_form.setVisibility(View.VISIBLE);
				} else {
					GlobalApp gApp = GlobalApp.getGlobalApp();
					// The inputs are cleared before the format check, so a malformed reply also
					// leaves the fields empty.
					edtLoginID.setText("");
					edtLoginPwd.setText("");
					String[] slValue = obj.toString().split("#");
					// A valid reply has exactly six "#"-separated fields, which are handed to the
					// app to save. Any other count shows the failure message and restores the
					// form.
					if (slValue.length == 6) {
						gApp.SaveLoginInfo(slValue);
						CommFunClass.showShortToast(LoginActivity.this, getString(R.string.str_login_success));
					} else {
						CommFunClass.showShortToast(LoginActivity.this, getString(R.string.str_login_fail));
						layout_process.setVisibility(View.GONE);
						layout_form.setVisibility(View.VISIBLE);
						return;
					}
					finish();
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				layout_process.setVisibility(View.GONE);
				layout_form.setVisibility(View.VISIBLE);
			}
		});
	}

	// 获取 用户登陆信息
	private void getAppLogin() {
		layout_process.setVisibility(View.VISIBLE);
		layout_form.setVisibility(View.GONE);
		Thread mThread = new Thread() {
			@Override
			public void run() {
				// Status codes: 1 for a 200 response with its body, -1 when the cached network
				// state is offline, -4 for a non-200 response, and -3 for any exception. The body
				// stays "noLogin" unless a 200 response was read.
				int iReturnCode = 1;
				String getHttpObj = "noLogin";
				try {
					if (NetworkUtils.getCacheNetState()) {
						CommFunClass.PhoneInfo pInfo = BaseApplication.phoneinfo;
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						// The account and password are URL-encoded as UTF-8 and passed through
						// getHttpRequestXML, and the result is appended to the path after
						// "/AppLogin/".
						mapPost.put("LoginID", URLEncoder.encode(mobile, "utf-8"));
						mapPost.put("Password", URLEncoder.encode(psw, "utf-8"));
						mapPost.put("DeviceId", pInfo.DeviceId);
						String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/AppLogin/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						// Only the read timeout is set, at 5000 ms; connecting uses the
						// connection's default.
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// The message is always posted, even after a failure, so the handler can restore
				// the form on every path.
				Message httpMessage = loginhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				loginhandler.sendMessage(httpMessage);
			}
		};
		mThread.start();
	}
}
