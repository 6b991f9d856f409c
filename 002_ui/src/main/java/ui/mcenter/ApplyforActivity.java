/*
 * Collects an agent application: the ID card number, phone and address come back from separate
 * editor activities, the card photo comes from the base class's photo picker, and the reason is
 * typed in. The user must also accept an agreement that is shown as a link. On submit, the fields
 * are checked one by one. A background thread then uploads the photo to object storage, and only
 * after the upload succeeds does it POST the form to the Agent/Applyfor endpoint. The outcome goes
 * as a Message to applyforhandler, which shows a toast and closes the screen on success. onCreate
 * must run initView before initData, because initData wires listeners onto the views initView
 * finds.
 */
package ui.mcenter;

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

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ui.app.InputCardIDActivity;
import ui.app.InputFormActivity;
import ui.app.InputNumberActivity;
import ui.main.RegxieyiActivity;

public class ApplyforActivity extends BaseImageActivity {

	/**
	 * Read from the "RelateID" intent extra and sent unchanged as the RelateID form field.
	 */
	String RelateID;
	
	TextView tvBack;
	Button btnPost;
	
	TextView tvXieyi;
	
	EditText edtContext;
	CheckBox ckbReadXieyi;
	
	TextView tvUserName;
	
	TextView tvCardID;
	
	TextView tvPhone;
	
	TextView tvAddress;
	
	/**
	 * After a photo is chosen this shows "已选择", and its tag holds the local file path that
	 * postApplyfor uploads.
	 */
	TextView tvImage;
	
	
	/**
	 * Created in initHandler; receives the Message that the upload callbacks post, with what set
	 * to 1, -1, -3, -4 or Msg_Http_Exception.
	 */
	HttpHandler applyforhandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.mcenter_applyfor);
		
		RelateID = getIntent().getStringExtra("RelateID");
		
		initView();
		
		initData();
		
		initHandler();
		
	}

	private void initView(){
		

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			};
		}); 
		
		btnPost = (Button) findViewById(R.id.btnPost);
		
		tvXieyi = (TextView) findViewById(R.id.tvXieyi);
		
		String url = String.format("http://portal.example/index.php/Admin/AppWeb/appstatement/pid/%s.html", 
    			"2");
		String htmlLinkText = "我已阅读并接受<a href='" + url
				+ "'><font color=black>代理商协议</font></a>";
		// Html.fromHtml turns the anchor into a URLSpan. initData later swaps it for MyURLSpan, so
		// the page opens in RegxieyiActivity instead of a browser.
		tvXieyi.setText(Html.fromHtml(htmlLinkText));
		// Without LinkMovementMethod the link spans would not receive clicks.
		tvXieyi.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		edtContext = (EditText) findViewById(R.id.edtContext);
		ckbReadXieyi = (CheckBox) findViewById(R.id.ckbReadXieyi);
		
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		
		tvCardID = (TextView) findViewById(R.id.tvCardID);
		
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		
		tvImage = (TextView) findViewById(R.id.tvImage);
		
	}
	
	private void initData(){
	
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// 先检查不能为空的东西
				if(!ckbReadXieyi.isChecked()){
					// The checks run in a fixed order and only the first failure is shown.
					// tvUserName is never checked because it is filled from the config, not by the
					// user.
					CommFunClass.showShortToast("你没有接受代理商协议！");
					
				}else if(tvCardID.getText().toString().equals("")){
					CommFunClass.showShortToast("身份证号不能为空！");
					
				}else if(tvPhone.getText().toString().equals("")){
					CommFunClass.showShortToast("联系电话不能为空！");
					
				}else if(tvAddress.getText().toString().equals("")){
					CommFunClass.showShortToast("现住地址不能为空！");
					
				}else if(tvImage.getText().toString().equals("")){
					CommFunClass.showShortToast("身份证图像不能为空！");
					
				}else if(edtContext.getText().toString().equals("")){
					CommFunClass.showShortToast("申请说明不能为空！");
					
				}else{
					postApplyfor();
				}
				
			}
		});

		// Copies the text, drops its spans and puts a MyURLSpan over each former URLSpan's exact
		// range, so the clickable area stays the same.
		CharSequence text = tvXieyi.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tvXieyi.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tvXieyi.setText(style);
		}
		
		GlobalApp gApp = GlobalApp.getGlobalApp();
		AppConfig appcon = gApp.GetAppConfig();
		
		// Shown for display only; the user name is not among the posted fields.
		tvUserName.setText(appcon.getUserName());
		
		
		tvCardID.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The current value is passed in so the editor opens prefilled.
				intent.putExtra("content", tvCardID.getText().toString());
				
				intent.setClass(ApplyforActivity.this, InputCardIDActivity.class);
				// Each editor returns its text in the "content" extra.
				startActivityForResult(intent, GlobalConstants.APPLYFOR_CARDID);
			}
		});
		
		tvPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The phone editor is capped at 20 characters over 2 lines; the address editor
				// below allows 30 characters over 3 lines.
				intent.putExtra("maxlength", 20);
				intent.putExtra("content", tvPhone.getText().toString());
				intent.putExtra("title", "联系电话");
				intent.putExtra("hint", "输入联系电话，最多20个字");
				intent.putExtra("lines", 2);
				
				intent.setClass(ApplyforActivity.this, InputNumberActivity.class);
				startActivityForResult(intent, GlobalConstants.APPLYFOR_PHONE);
			}
		});
		
		
		tvAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 30);
				intent.putExtra("content", tvAddress.getText().toString());
				intent.putExtra("title", "现住地址");
				intent.putExtra("hint", "输入现住地址，最多30个字");
				intent.putExtra("lines", 3);
				
				intent.setClass(ApplyforActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.APPLYFOR_ADDRESS);
			}
		});	
		
		
		tvImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result comes back through onTackPhotoSuccess or onPickPhotoSuccess, carrying
				// whichever of these two request codes applies.
				SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_ApplyFor, GlobalConstants.Activity_Result_SelectPic_Pick_ApplyFor, 1);
			}
		});
		
		
		
		
	}
	
	private void initHandler(){
		applyforhandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				
				// Every message routed here gets the same toast and closes the screen; the
				// response body in obj is not read.
				CommFunClass.showShortToast("申请信息已经提交，等待审核通过。");
				
				ApplyforActivity.this.finish();
				
				hiddenProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// HttpHandler decides whether the progress should be hidden on failure.
				if(ifHideProgress)
					hiddenProgress();
			}
		});
	}
	
	private void postApplyfor(){
		
		// The progress is shown before the thread starts and is hidden only by applyforhandler's
		// callbacks.
		showProgress(getString(R.string.Network_postpgstring));
		
		
		new Thread(){
			
			@Override
			public void run() {
				try {
					
					// A random UUID plus ".jpg_" keeps repeated applications from overwriting each
					// other. The same name is posted as CardImage, e.g. "agent/3f2a….jpg_" in
					// storage and "3f2a….jpg_" in the form.
					String imageName = UUID.randomUUID().toString() + "."+"jpg_";
					
					OssHelper osshelper = OssHelper.getOssHelper();
					
					OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "agent/" + imageName);
					// The path comes from tvImage's tag; an exception while setting up the upload
					// lands in the outer catch.
					ossFile.setUploadFilePath(tvImage.getTag().toString(), "image/*");
					
					// Asks the storage client to verify an MD5 checksum of the uploaded file.
					ossFile.enableUploadCheckMd5sum();
					
					// The upload runs asynchronously, so this thread ends at once and the form is
					// posted from onSuccess.
					ossFile.uploadInBackground(new SaveCallback() {

						@Override
						public void onSuccess(String objectKey) {
							int iReturnCode;
							String inputStr = null;
							
							try {
								// The photo is already stored by this point. When the cached
								// network state reports offline, only the form is skipped and the
								// code is -1.
								if(NetworkUtils.getCacheNetState()){
									GlobalApp gApp = GlobalApp.getGlobalApp();
									
									Map<String, String> mapPost = new HashMap<String, String>();
									
									// 系统号
									mapPost.put("MSysID", String.valueOf(gApp.GetAppConfig().getSysID()));
									// 关联ID
									mapPost.put("RelateID", RelateID);
									mapPost.put("CardID", tvCardID.getText().toString());
									mapPost.put("CardImage", imageName);
									mapPost.put("Phone", tvPhone.getText().toString());
									// Address and Reason are URL-encoded as UTF-8; the other
									// values go into the map as they are.
									mapPost.put("Address", URLEncoder.encode(tvAddress.getText().toString(), "utf-8"));
									
									mapPost.put("Reason", URLEncoder.encode(edtContext.getText().toString(), "utf-8"));
									
									
									//生成网址
									String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Agent/Applyfor/" + CommFunClass.getHttpRequestXML(mapPost);

									// getHttpRequestXML puts the fields into the URL path itself;
									// the POST sends no body.
									URL url = new URL(urlstr);
									HttpURLConnection conn = (HttpURLConnection)url.openConnection();

									conn.setRequestMethod("POST");
									// Only a read timeout of 5000 ms is set; the connect timeout
									// keeps its default.
									conn.setReadTimeout(5000);
									
									// Only HTTP 200 gives code 1, with the body read as UTF-8. Any
									// other status gives -4, and any exception gives -3.
									if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

										InputStream inputStream = conn.getInputStream();
										
										inputStr = CommFunClass.getUTF8String(inputStream);
										
										iReturnCode = 1;

									} else {
										iReturnCode = -4;
									}

								}else{
									iReturnCode = -1;
								}

							} catch (Exception e) {
								iReturnCode = -3;
								e.printStackTrace();
							}

							// The message is sent whatever the outcome; obj stays null unless the
							// status was 200.
							Message httpMessage = applyforhandler.obtainMessage();
							httpMessage.what = iReturnCode;
							httpMessage.obj = inputStr;
							applyforhandler.sendMessage(httpMessage);
							
						}

						@Override
						public void onProgress(String objectKey, int byteCount, int totalSize) {

							
						}

						@Override
						public void onFailure(String objekey, OSSException osse) {
							// Without its photo the form is not sent: the failure hides the
							// progress and is shown, as when the photo cannot be read above.
							applyforhandler.sendEmptyMessage(GlobalConstants.Msg_Http_Exception);
						}
					});
					
					
				} catch (Exception e) {
					e.printStackTrace();
					// This only covers failures before the upload starts, such as a missing tag or
					// storage setup errors.
					applyforhandler.sendEmptyMessage(GlobalConstants.Msg_Http_Exception);
				}
			}
			
		}.start();
	}
	

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		
		// Only the pick request code is handled here; other codes are ignored.
		switch(requestCode){
		case GlobalConstants.Activity_Result_SelectPic_Pick_ApplyFor:
			if (getImageList != null) {
				try {
					if (getImageList.size() > 0) {
						// Each pass overwrites the text and tag, so the last path in the list is
						// kept.
						for(int i = 0; i < getImageList.size(); i++){
							tvImage.setText("已选择");
							tvImage.setTag(getImageList.get(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		
		}
		
		
	}

	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		
		switch(requestCode){
		case GlobalConstants.Activity_Result_SelectPic_Tack_ApplyFor:
			tvImage.setText("已选择");
			// A camera shot replaces any photo picked earlier, because both paths share the same
			// tag.
			tvImage.setTag(getImage);
			break;
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			
			case GlobalConstants.APPLYFOR_CARDID:
				// Each case copies the "content" extra into the field that launched the editor.
				tvCardID.setText(data.getStringExtra("content"));
				break;
				
			case GlobalConstants.APPLYFOR_PHONE:
				tvPhone.setText(data.getStringExtra("content"));
				break;
				
			case GlobalConstants.APPLYFOR_ADDRESS:
				tvAddress.setText(data.getStringExtra("content"));
				break;
			
			}
		}
	}
	
	/**
	 * A ClickableSpan that opens the stored URL inside RegxieyiActivity through the "showurl"
	 * extra.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			// Sets the tapped view's background to fully transparent ARGB before opening the page.
			widget.setBackgroundColor(Color.parseColor("#00000000"));

			
			Intent intent = new Intent(ApplyforActivity.this, RegxieyiActivity.class);
			intent.putExtra("showurl", mUrl);
			startActivity(intent);
		}
	}
	

}
