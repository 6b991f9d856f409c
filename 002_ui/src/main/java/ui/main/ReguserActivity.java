/*
 * Collects a mobile number, password and SMS verification code, requests the code and submits the
 * registration. Each request is an HTTP POST on a background thread whose outcome is posted back
 * to the UI thread through one of two HttpHandler instances. onCreate binds the views, gates both
 * action buttons on the agreement checkbox, checks input before any request, and rewrites the
 * agreement link so tapping it opens RegxieyiActivity. The click handlers store the inputs in the
 * mobile, psw and verifycode fields, which the registration thread then reads. A successful
 * registration closes this screen and opens ReginfoActivity with the server's reply.
 */
package ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.ButtonCountTimer;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ReguserActivity extends BaseActivity {
	
	TextView tvBack;
	TextView tvXieyi;
	CheckBox ckbReadXieyi;
	Button btnReg;
	Button btnGetVerify;
	EditText edtLoginmobile;
	EditText edtLoginpsw;
	EditText edtVerifycode;
	/**
	 * Drives the countdown on btnGetVerify, started once the server accepts a verification code
	 * request.
	 */
	ButtonCountTimer counttimer;
	
	/**
	 * Last values read from the inputs by the click handlers; postReguser sends these fields
	 * rather than reading the views again.
	 */
	String mobile;
	String psw;
	String verifycode;
	
	/**
	 * Assigned near the end of onCreate, before any click can be handled; each receives the return
	 * code and response body posted by its request thread.
	 */
	HttpHandler getverifycodehandler=null;
	HttpHandler postreguserhandler=null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reguser);
		tvBack=(TextView)findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		btnReg=(Button)findViewById(R.id.btnReg);
		btnGetVerify=(Button)findViewById(R.id.btnGetVerify);
		
		ckbReadXieyi=(CheckBox)findViewById(R.id.ckbReadXieyi);
		edtLoginmobile=(EditText)findViewById(R.id.edtLoginmobile);
		edtLoginpsw=(EditText)findViewById(R.id.edtLoginpsw);
		edtVerifycode=(EditText)findViewById(R.id.edtVerifycode);
		tvXieyi=(TextView)findViewById(R.id.tvXieyi);

		
		String surl=String.format("http://app.example/index.php/Admin/AppWeb/appstatement/pid/%s.html", "1");
		
		String htmlLinkText = "我已阅读并接受"
				+ "<a href='" + surl
				+ "'><font color=black>e讯建筑服务协议</font></a>";
		// Html.fromHtml turns the anchor into a URLSpan; the block further down replaces it with
		// MyURLSpan.
		tvXieyi.setText(Html.fromHtml(htmlLinkText));  
		tvXieyi.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Both buttons start disabled unless the checkbox is already checked, and the listener
		// below keeps them in step with it on every tap.
		btnReg.setEnabled(ckbReadXieyi.isChecked());
		btnGetVerify.setEnabled(ckbReadXieyi.isChecked());
		
		ckbReadXieyi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnReg.setEnabled(ckbReadXieyi.isChecked());
				btnGetVerify.setEnabled(ckbReadXieyi.isChecked());
				
			}
		});
		
		btnReg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mobile=edtLoginmobile.getText().toString();
				psw=edtLoginpsw.getText().toString();
				verifycode=edtVerifycode.getText().toString();
				
				// Checks run in this order and stop at the first failure with a toast: empty
				// mobile, malformed mobile, empty password, empty code.
				if(mobile==null || "".equals(mobile)){
					CommFunClass.showShortToast(ReguserActivity.this, "手机号不能为空");
					return;
				}
				
				if(!CommFunClass.isMobile(mobile)){
					CommFunClass.showShortToast(ReguserActivity.this, "手机号输入错误");
					return;
				}
				
				if(psw==null || "".equals(psw)){
					CommFunClass.showShortToast(ReguserActivity.this, "登录密码不能为空");
					return;
				}
				
				if(verifycode==null || "".equals(verifycode)){
					CommFunClass.showShortToast(ReguserActivity.this, "验证码不能为空");
					return;
				}
				
				postReguser();
			}
		});
		
		// 60000L milliseconds gives a 60-second countdown; the two strings are the button's normal
		// label and its countdown label.
		counttimer=new ButtonCountTimer(60000L, btnGetVerify,getString(R.string.from_reguser_getverify),getString(R.string.from_reguser_getverifytimer));

	
		btnGetVerify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mobile=edtLoginmobile.getText().toString();
				
				if(mobile==null || "".equals(mobile)){
					CommFunClass.showShortToast(ReguserActivity.this, "手机号不能为空");
					return;
				}

				if(!CommFunClass.isMobile(mobile)){
					CommFunClass.showShortToast(ReguserActivity.this, "手机号输入错误");
					return;
				}
				
				// Sends the request only while the button reports itself clickable.
				if(btnGetVerify.isClickable())
					getVerifyCode();
			}
		});
		
		// Swaps each URLSpan for a MyURLSpan over the same start and end, so a tap opens the
		// agreement inside the app instead of going through the default URL handling. clearSpans
		// also drops the other spans built from the HTML, so only the link spans are put back.
		CharSequence text = tvXieyi.getText();
		if(text instanceof  Spannable){ 
	        int end = text.length(); 
	        Spannable sp = (Spannable)   tvXieyi.getText(); 
	        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class); 
	        SpannableStringBuilder style = new SpannableStringBuilder(text); 
	        style.clearSpans();//   should clear   old   spans 
	        for(URLSpan   url : urls){ 
	            MyURLSpan myURLSpan = new MyURLSpan(url.getURL()); 
	            style.setSpan(myURLSpan, sp.getSpanStart(url), 
	                    sp.getSpanEnd(url), 
	                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
	        } 
	        tvXieyi.setText(style);
	    } 
		
		// Any reply other than "ExistMobile" or "Fail" counts as a sent code and starts the
		// countdown; the progress dialog is hidden in every branch.
		getverifycodehandler=new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress)
					hiddenProgress();
			}

			@Override
			public void mHandlerSuccess(Object getValue,int returnCode) {
				
				String value = getValue.toString();
				if(value.equals("ExistMobile")){
					CommFunClass.showShortToast(ReguserActivity.this, "该手机号已经被注册，请换一个号码试试");
				}
				else if(value.equals("Fail")){
					CommFunClass.showShortToast(ReguserActivity.this, "获取验证码失败，请稍后再试");
				}
				else{
					counttimer.start();
				}
				hiddenProgress();
			}
		});
		
		// "false" and "noVerify" are failures; any other reply is taken as the new account's id
		// and passed to ReginfoActivity as "pSysID". finish() only marks this screen to close, so
		// the startActivity call after it still runs.
		postreguserhandler=new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress)
					hiddenProgress();
			}

			@Override
			public void mHandlerSuccess(Object getValue,int returnCode) {
				String value = getValue.toString();
				if(value.equals("false")){
					CommFunClass.showShortToast(ReguserActivity.this, "注册用户信息失败");
				}
				else if(value.equals("noVerify")){
					CommFunClass.showShortToast(ReguserActivity.this, "输入的验证码无效");
				}
				else{
					CommFunClass.showShortToast(ReguserActivity.this, "注册成功");
					finish();
					Intent intent =new Intent(ReguserActivity.this, ReginfoActivity.class);
					intent.putExtra("pSysID",value);
					ReguserActivity.this.startActivity(intent);
				}
				hiddenProgress();
			}
		});
	
	}
	
	/**
	 * 提交注册信息
	 */
	private void postReguser()
	{
		// Shows the progress dialog, then builds and sends the request on a new thread so the
		// network call stays off the UI thread.
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					/***访问网络***/
					if (NetworkUtils.getCacheNetState()) {

						CommFunClass.PhoneInfo pInfo=BaseApplication.phoneinfo;
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						// The password is URL-encoded as UTF-8 before it goes into the map; the
						// other values go in as they are. DeviceId is derived from the mobile
						// number and the device id by CommFunClass.getRegID.
						mapPost.put("Mobile", mobile);
						mapPost.put("Password", URLEncoder.encode(psw,"utf-8"));
						mapPost.put("VerifyCode", verifycode);
						mapPost.put("DeviceId", CommFunClass.getRegID(mobile, pInfo.DeviceId));
						mapPost.put("SDK",pInfo.SDK);
						mapPost.put("Model",pInfo.Model);
						mapPost.put("Release",pInfo.Release);
						// The parameters are serialized by getHttpRequestXML and appended to the
						// path after "/RegUser/", so they travel in the URL; no request body is
						// written.
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/RegUser/" + CommFunClass.getHttpRequestXML(mapPost);
						
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						// A read that takes longer than 5000 ms throws and ends in code -3.
						conn.setReadTimeout(5000);
						// Return codes: 1 with the UTF-8 body on HTTP 200, -4 for any other
						// status, -1 when the cached network state is off, -3 on any exception.
						// Only code 1 carries a non-null body.
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr=CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else {
							iReturnCode = -4;// 响应端错误
						}
					} else {
						iReturnCode = -1;// 没有网络
					}
				} catch (Exception e) {
					iReturnCode = -3;// 请求异常
					e.printStackTrace();
				}
				/*****返回处理信息****/
				Message httpMessage = postreguserhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				postreguserhandler.sendMessage(httpMessage);
			}
		}.start();
	}	
	
	
	
	/**
	 * Same flow as postReguser, but posts only the mobile number to "/GetVerifyCode/" and reports
	 * to getverifycodehandler.
	 */
	private void getVerifyCode()
	{
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					/***访问网络***/
					if (NetworkUtils.getCacheNetState()) {

						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						// Reads the mobile number from the EditText again here rather than from
						// the mobile field.
						mapPost.put("Mobile", edtLoginmobile.getText().toString());
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/GetVerifyCode/" + CommFunClass.getHttpRequestXML(mapPost);
						
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr=CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else {
							iReturnCode = -4;// 响应端错误
						}
					} else {
						iReturnCode = -1;// 没有网络
					}
				} catch (Exception e) {
					iReturnCode = -3;// 请求异常
					e.printStackTrace();
				}
				/*****返回处理信息****/
				Message httpMessage = getverifycodehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				getverifycodehandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * Keeps the link's URL and, on tap, opens RegxieyiActivity with it as the "showurl" extra.
	 */
	private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
        	// Gives the tapped view a fully transparent background.
        	widget.setBackgroundColor(Color.parseColor("#00000000"));
			Intent intent = new Intent(ReguserActivity.this, RegxieyiActivity.class);
			intent.putExtra("showurl",mUrl);
			ReguserActivity.this.startActivity(intent);
        }
    } 

}
